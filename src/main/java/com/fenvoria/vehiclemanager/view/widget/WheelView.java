package com.fenvoria.vehiclemanager.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.fenvoria.vehiclemanager.view.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker. Draws VISIBLE_ITEMS items of its WheelViewAdapter around the current item,
 * with the centre row highlighted. Dragging or flinging scrolls it, and it always comes to rest on
 * an item. A cyclic wheel wraps from the last item to the first; a plain one stops at both ends.
 */
public class WheelView extends View {
	/** Rows shown at once; the current item is the middle one. */
	private static final int VISIBLE_ITEMS = 5;
	/** Duration of the snap onto the nearest item, in ms. */
	private static final int JUSTIFY_DURATION = 300;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private int itemHeight = 0;
	/** Pixels the rows are moved down from their rest place, within half an item. */
	private int scrollingOffset = 0;
	private boolean isScrollingPerformed = false;
	private int lastScrollY;

	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	private final Paint centerPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final float density;
	/** Item views kept between draws, one per drawn row, handed back to the adapter for reuse. */
	private final View[] itemViews = new View[VISIBLE_ITEMS + 2];

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
			invalidate();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		scroller = new Scroller(context);
		centerPaint.setColor(0x2200B3E3);
		linePaint.setColor(0xFF00B3E3);
		linePaint.setStrokeWidth(density);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollY = 0;
				int max = 0x7FFFFFFF / 2;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -max, max);
				postInvalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (!isScrollingPerformed && getItemHeight() > 0) {
					// Rows from the centre: the tapped row is current item + rows.
					float fromCenter = e.getY() - getHeight() / 2f - scrollingOffset;
					int rows = Math.round(fromCenter / getItemHeight());
					int index = currentItem + rows;
					int count = getItemsCount();
					if (isCyclic && count > 0) {
						index = wrap(index, count);
					}
					if (index >= 0 && index < count) {
						for (OnWheelClickedListener listener : clickingListeners) {
							listener.onItemClicked(WheelView.this, index);
						}
					}
				}
				return true;
			}
		});
	}

	/**
	 * Sets the items. The current index is kept, so a caller may re-set an adapter of another size
	 * and then move the current item into its range.
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != null) {
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		for (int i = 0; i < itemViews.length; i++) {
			itemViews[i] = null;
		}
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	/** A cyclic wheel goes from its last item straight on to the first. */
	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes index the current item and tells the changing listeners. On a cyclic wheel the index
	 * wraps; on a plain one an index outside the items is ignored. Setting the current index again
	 * changes nothing. The change is immediate (callers read the item right after), animated or not.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			index = wrap(index, count);
		}
		scroller.forceFinished(true);
		scrollingOffset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private void changeCurrentItem(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	/** index moved into 0..count-1 by whole turns of the wheel. */
	private static int wrap(int index, int count) {
		return ((index % count) + count) % count;
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private int getItemHeight() {
		if (itemHeight == 0) {
			itemHeight = (int) (40 * density);
		}
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int rowHeight = (int) (40 * density);
		int width = (int) (60 * density);
		if (getItemsCount() > 0) {
			View sample = viewAdapter.getItem(getItemsCount() - 1, null, null);
			if (sample != null) {
				sample.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				rowHeight = Math.max(rowHeight, sample.getMeasuredHeight());
				width = Math.max(width, sample.getMeasuredWidth());
			}
		}
		int w = resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int h = resolveSize(rowHeight * VISIBLE_ITEMS, heightMeasureSpec);
		itemHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? rowHeight : h / VISIBLE_ITEMS;
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getItemHeight();
		int centerTop = (getHeight() - h) / 2;
		canvas.drawRect(0, centerTop, getWidth(), centerTop + h, centerPaint);
		int count = getItemsCount();
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int row = -half; row <= half && count > 0; row++) {
			int index = currentItem + row;
			if (isCyclic) {
				index = wrap(index, count);
			} else if (index < 0 || index >= count) {
				continue;
			}
			int slot = row + half;
			View item = viewAdapter.getItem(index, itemViews[slot], null);
			if (item == null) {
				continue;
			}
			itemViews[slot] = item;
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			item.layout(0, 0, width, h);
			canvas.save();
			canvas.translate(getPaddingLeft(), centerTop + row * h + scrollingOffset);
			item.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
		canvas.drawLine(0, centerTop + h, getWidth(), centerTop + h, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			justify();
		}
		return true;
	}

	/** Moves the rows by delta pixels, making the row nearest the centre the current item. */
	private void doScroll(int delta) {
		int count = getItemsCount();
		int h = getItemHeight();
		if (count == 0) {
			return;
		}
		scrollingOffset += delta;
		int shift = scrollingOffset / h;
		int rest = scrollingOffset % h;
		if (Math.abs(rest) > h / 2) {
			shift += rest > 0 ? 1 : -1;
		}
		int index = currentItem - shift;
		boolean atEnd = false;
		if (isCyclic) {
			index = wrap(index, count);
		} else if (index <= 0) {
			shift = currentItem;
			index = 0;
			atEnd = true;
		} else if (index >= count - 1) {
			shift = currentItem - count + 1;
			index = count - 1;
			atEnd = true;
		}
		int offset = scrollingOffset - shift * h;
		// A plain wheel does not move past its first or last item.
		if (atEnd && ((index == 0 && offset > 0) || (index == count - 1 && offset < 0))) {
			offset = 0;
			scroller.forceFinished(true);
		}
		scrollingOffset = offset;
		changeCurrentItem(index);
		invalidate();
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/** Snaps the rows onto the current item, then ends the scrolling. */
	private void justify() {
		if (scrollingOffset != 0) {
			lastScrollY = 0;
			scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
			postInvalidate();
		} else if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			doScroll(y - lastScrollY);
			lastScrollY = y;
			if (scroller.isFinished()) {
				justify();
			} else {
				postInvalidate();
			}
		}
	}
}
