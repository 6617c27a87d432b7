/*
 * Lays its adapter's views out left to right in one row and scrolls them horizontally by drags and
 * flings. An adapter change sets mDataChanged and requests a layout; the next onMeasure rebuilds
 * all children, and onLayout places them edge to edge and clamps the scroll. A touch becomes a
 * drag only after moving past the touch slop, so shorter gestures reach the children; lifting the
 * finger starts a Scroller fling that computeScroll advances each frame.
 */
package com.fenvoria.vehiclemanager.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A row of its adapter's views, side by side, scrolled by horizontal drags and flings. Taps and
 * long presses go to the item views themselves. The row is rebuilt when the adapter's data changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Starts true so the first measure builds the children even before any adapter notification.
	 */
	private boolean mDataChanged = true;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private float mLastX;
	private boolean mDragging;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// The scroll resets to the start for a new adapter, then the observer call forces a
		// rebuild.
		scrollTo(0, 0);
		mDataObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Rebuilds the children from the adapter, handing it the old views to reuse. */
	private void fillChildren() {
		// Old children are kept before removal and offered back as convertView by position, so an
		// adapter that reuses views keeps them.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				// A child without params gets wrap_content both ways; onMeasure relies on this
				// because it reads params.width and params.height.
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(child, -1, params, true);
		}
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			fillChildren();
		}
		// Children get an unspecified width, so each takes its natural width and the row can be
		// wider than the view.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			child.measure(getChildMeasureSpec(unspecified, 0, params.width),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height));
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		scrollTo(clamp(getScrollX()), 0);
	}

	/** Keeps a scroll position between the first and the last item. */
	private int clamp(int scrollX) {
		// Content width is the last child's right edge plus right padding. Example: items ending
		// at 900 px with 10 px padding in a 400 px view give a max scroll of 510.
		int content = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight() + getPaddingRight();
		int max = Math.max(0, content - getWidth());
		return Math.max(0, Math.min(max, scrollX));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			// A touch landing during a fling is taken over at once: the fling stops and the
			// gesture stays with this view.
			mDragging = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastX) > mTouchSlop) {
				mDragging = true;
				mLastX = ev.getX();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		default:
			mDragging = false;
			break;
		}
		// Returning true diverts the rest of the gesture to onTouchEvent instead of the child.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, which moves the content left; the
			// result is clamped to the content.
			scrollTo(clamp(getScrollX() + (int) (mLastX - ev.getX())), 0);
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			// Negated because scrollX grows when the finger moves left.
			int velocity = (int) -mVelocityTracker.getXVelocity();
			// clamp(Integer.MAX_VALUE) yields the largest valid scroll, used as the fling's upper
			// bound.
			mScroller.fling(getScrollX(), 0, velocity, 0, 0, clamp(Integer.MAX_VALUE), 0, 0);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			postInvalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the Scroller's position and asks for another frame until the fling
		// ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(clamp(mScroller.getCurrX()), 0);
			postInvalidate();
		}
	}
}
