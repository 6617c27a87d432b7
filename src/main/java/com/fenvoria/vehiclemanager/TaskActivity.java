/*
 * Shows the user's tasks in three swipeable tabs (new, ongoing, all) with an indicator image that
 * slides under the tab bar. On create, when the network is up, it fetches the task list from the
 * web service, stores it through TaskService, refreshes the tab counts, builds the pager and
 * downloads each task's attachment images to external storage. Offline, it only builds the pager.
 * The page selection, scroll and scroll-state callbacks share beginPosition, endPosition,
 * currentFragmentIndex and isEnd to move the indicator. An expired token triggers a re-login with
 * the saved credentials and a second fetch, or sends the user to the login screen.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.TaskInfo;
import com.fenvoria.vehiclemanager.db.bean.Org;
import com.fenvoria.vehiclemanager.db.bean.Task;
import com.fenvoria.vehiclemanager.db.bean.TaskAttachment;
import com.fenvoria.vehiclemanager.db.service.OrgService;
import com.fenvoria.vehiclemanager.db.service.TaskAttachmentService;
import com.fenvoria.vehiclemanager.db.service.TaskService;
import com.fenvoria.vehiclemanager.util.NetUtil;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetNetBitmapListener;
import com.fenvoria.vehiclemanager.webservice.GetTaskListListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TaskActivity extends FragmentActivity implements View.OnClickListener{
	private Activity mActivity;
	private TaskService mTaskService;
	private TaskAttachmentService mTaskAttachmentService;
	private ArrayList<Fragment> fragments;
	private List<Task> mAllTaskList;
	private List<Task> mOngoingTaskList;
	private List<Task> mNewTaskList;
    /**引导页的滚动条*/
	private LinearLayout  mLinearLayout;
	private HorizontalScrollView mHorizontalScrollView;
	private ImageView mImageView;
	private int currentFragmentIndex;   //滚动条当前位置
	private boolean isEnd;  //是否滑动到了底部
	private int beginPosition;  //开始位置
	private int endPosition;  //结束位置
	private int mScreenWidth;  //屏幕宽度
	private int item_width;  //滚动条的宽度
	private ViewPager pager;
	private TextView mNewTaskTextView;
	private TextView mOngoingTaskTextView;
	private TextView mAllTaskTextView;
	private RelativeLayout rl_new_task;
	private RelativeLayout rl_ongoing_task;
	private RelativeLayout rl_all_task;
    /**
     * Index 0, 1 and 2 are the new, ongoing and all tabs. initNav stores this index as each tab's
     * tag, and the same order is used for the fragments in initViewPager and the switch in
     * onPageSelected.
     */
    private RelativeLayout[] mTabRelativeLayouts = new RelativeLayout[3];
    private TextView[] mTaskTabs = new TextView[3];
    
    private NewTaskFragment mNewTaskFragment;
    private OngoingTaskFragment mOngoingTaskFragment;
    private AllTaskFragment mAllTaskFragment;
    
	private Button btn_bar_back;
	private TextView btn_creat_task;
	
	//创建任务所需要
	private OrgService mOrgService;
	/**
	 * Empty until setRightView reads the first stored org, then compared against the two codes
	 * that reveal the create-task button.
	 */
	private String org_user_type = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
		mActivity = this;
		mTaskAttachmentService = new TaskAttachmentService(mActivity);
		mTaskService = new TaskService(this);
		
		//获得手机分辨率参数
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		
		mHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.hsv_view);
		mLinearLayout = (LinearLayout)findViewById(R.id.hsv_content);
		mImageView = (ImageView)findViewById(R.id.img1);
		// One third of the screen width, rounded to the nearest pixel: a 1001-pixel screen gives
		// 333.67 + 0.5, truncated to 334. The indicator and each tab get this width, so tab i
		// starts at i * item_width.
		item_width = (int) (1.0*mScreenWidth/3 + 0.5);
		mImageView.getLayoutParams().width = item_width;
		
		pager = (ViewPager)findViewById(R.id.pager);
		
		rl_new_task = (RelativeLayout)findViewById(R.id.rl_new_task);
		rl_ongoing_task = (RelativeLayout)findViewById(R.id.rl_ongoing_task);
		rl_all_task = (RelativeLayout)findViewById(R.id.rl_all_task);
		mNewTaskTextView = (TextView)findViewById(R.id.tv_new_task);
		mOngoingTaskTextView = (TextView)findViewById(R.id.tv_ongoing_task);
		mAllTaskTextView = (TextView)findViewById(R.id.tv_all_task);
		btn_creat_task = (TextView) findViewById(R.id.brn_creat_task);
		
		mTabRelativeLayouts[0] = rl_new_task;
		mTabRelativeLayouts[1] = rl_ongoing_task;
		mTabRelativeLayouts[2] = rl_all_task;
		
		mNewTaskTextView.setText(getResources().getString(R.string.new_task));
		mOngoingTaskTextView.setText(getResources().getString(R.string.ongoing_task));
		mAllTaskTextView.setText(getResources().getString(R.string.all_task));
		
		mTaskTabs[0] = mNewTaskTextView;
		mTaskTabs[1] = mOngoingTaskTextView;
		mTaskTabs[2] = mAllTaskTextView;
		// Must run after item_width is set and the tab array is filled, since it sizes and tags
		// each entry.
		initNav();
	    // Offline, the pager is built at once without a fetch, and the tab labels keep their plain
	    // names without counts.
	    if(NetUtil.isConnnected(mActivity)){
	    	getTaskList();
	    }else{
			initViewPager();
		}
	    
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		
		btn_creat_task.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//打开创建任务页面
				Intent intent = new Intent(mActivity, ActivityCreatTask.class);
				mActivity.startActivityForResult(intent, 0);
			}
		});
		
		setRightView();
	}
	
	//更新"+"提示	
	private void setRightView(){
		// Reads only the first org. The create button shows only when that org's user type is one
		// of the two listed codes, and stays hidden when no org is stored.
		mOrgService = new OrgService(mActivity);
	    List<Org> orgs = mOrgService.getAllOrg();
	    if (orgs.size() > 0) {
	    	org_user_type = orgs.get(0).getUser_type();		//获取组织机构的用户类型
			if (org_user_type.equals("1001")|| org_user_type.equals("1002")) {
				btn_creat_task.setVisibility(View.VISIBLE);
			} else {
				btn_creat_task.setVisibility(View.GONE);
			}
		}else {
			btn_creat_task.setVisibility(View.GONE);
		}
	}
    private void initViewPager(){
    	// Builds fresh fragment instances; the list order decides which fragment each tab index
    	// shows. Runs after a fetch succeeds or fails, or straight from onCreate when offline.
    	fragments = new ArrayList<Fragment>();
    	mNewTaskFragment = NewTaskFragment.create();
    	mOngoingTaskFragment = OngoingTaskFragment.create();
    	mAllTaskFragment = AllTaskFragment.create();
		fragments.add(mNewTaskFragment);
		fragments.add(mOngoingTaskFragment);
		fragments.add(mAllTaskFragment);
		
		MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(fragmentPagerAdapter);
		pager.setOnPageChangeListener(new MyOnPageChangeListener());
        pager.setCurrentItem(0);
		
    }
    private void initNav(){
        for (int i = 0; i < 3; i++) {
			// Each tab gets the indicator's width and its index as tag, which onClick reads back
			// to select the page.
			mTabRelativeLayouts[i].getLayoutParams().width = item_width;
			mTabRelativeLayouts[i].setOnClickListener(this);
			mTabRelativeLayouts[i].setTag(i);
		}
	}
    public void updateTabUI(){
    	// Reads the three lists fresh from TaskService and appends each size to its tab label,
    	// e.g. the new-task label followed by (5) when five new tasks are stored.
    	mNewTaskList = mTaskService.getNewTaskList();
    	mOngoingTaskList = mTaskService.getOngoingTaskList();
    	mAllTaskList = mTaskService.getAllTaskList();
    	mNewTaskTextView.setText(getResources().getString(R.string.new_task)+"("+mNewTaskList.size()+")");
    	mOngoingTaskTextView.setText(getResources().getString(R.string.ongoing_task) +"("+mOngoingTaskList.size()+")");
    	mAllTaskTextView.setText(getResources().getString(R.string.all_task) +"("+mAllTaskList.size()+")");
    	System.out.println("------updateTabUI()-----");
    }
    /*
	 * ViewPage类
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragments;
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		public MyFragmentPagerAdapter(FragmentManager fm,ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
		@Override
		public int getCount() {
			// Count and items come straight from the list passed in, so page i is
			// fragments.get(i).
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}
	
    /*
     * ViewPager页面切换监听
     */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageSelected(int position) {
            // Moves the indicator from where the last scroll frame left it (endPosition) to the
            // selected tab's left edge. Zero duration with fill-after makes it jump there and
            // stay, e.g. item_width 360 and position 2 give x = 720.
            Animation animation = new TranslateAnimation(endPosition, item_width*(position), 0, 0);
    		// Later scroll frames start from the new tab, and currentFragmentIndex tells
    		// onPageScrolled which way a swipe goes.
    		beginPosition = item_width*(position);
    		currentFragmentIndex = position;
    		

			if(animation != null){
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(0);
				mImageView.startAnimation(animation);
				// Scrolls the tab bar so the tab before the selected one sits at its left edge.
				mHorizontalScrollView.smoothScrollTo((currentFragmentIndex-1)*item_width, 0);
			}
			// Each newly selected page's fragment is told to update; the cases follow the tab
			// index order.
			switch (position) {
			case 0:
				mNewTaskFragment.update();
				break;
			case 1:
				mOngoingTaskFragment.update();
				break;
			case 2:
				mAllTaskFragment.update();
				break;
			default:
				break;
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			//当前Fragment是向左滑动还是向右滑动  
			if(!isEnd){
				//positionOffset是指从左边开始滑动的百分比  
				if(currentFragmentIndex == position){
	        		// Swiping toward the next page: the indicator follows the finger to the right
	        		// of the current tab. Width 360, index 1 and offset 0.25 give 360 + 90 = 450.
	        		endPosition = item_width * currentFragmentIndex+(int)(item_width * positionOffset);
				}
				//positionOffset是指从右边开始滑动的百分比  
				if(currentFragmentIndex == position + 1){
	                // Swiping back: position is one below the current index and the offset is
	                // measured from that page, so index 1 with offset 0.75 gives 360 - 90 = 270.
	                endPosition = item_width * currentFragmentIndex - (int)(item_width * (1-positionOffset));
				}
				// A zero-length animation from the last drawn x to the new one. beginPosition then
				// takes endPosition so the next frame continues from here.
				Animation mAnimation = new TranslateAnimation(beginPosition, endPosition, 0, 0);
				mAnimation.setFillAfter(true);// True:图片停在动画结束位置
				mAnimation.setDuration(0);
				mImageView.startAnimation(mAnimation);
				mHorizontalScrollView.invalidate();
				beginPosition = endPosition;
			}
		}
		@Override
		// 意思：手势有三种状态（空闲Idle,拖动Dragging,解除Setting）  
		public void onPageScrollStateChanged(int state) {
			//当前的状态,0表示什么都没做,1表示正在滑动,2表示滑动完毕
			//1.滑动->2.滑动完毕->0.空闲 3.这里只讨论滑到结束的时候的动画  
			if(state == ViewPager.SCROLL_STATE_DRAGGING){
				//意思是说状态在1的时候,这个时候不允许动画变化 
				isEnd = false;
			//这个位置表示之前的手势变化已经做完了，已经到达一个页面，这个时候状态位2  
			}else if(state == ViewPager.SCROLL_STATE_SETTLING){
				// Once the pager settles, onPageScrolled stops tracking the finger and the next
				// move starts from the current tab's edge.
				isEnd = true;
				beginPosition = currentFragmentIndex * (item_width);
				//当前并没有处在滑动状态
				if(pager.getCurrentItem() == currentFragmentIndex){
					// When the settle lands back on the same page, onPageSelected does not fire,
					// so the indicator is snapped from where the drag left it back to the current
					// tab.
					mImageView.clearAnimation();
					Animation mAnimation = new TranslateAnimation(endPosition, item_width * currentFragmentIndex, 0, 0);
					mAnimation.setFillAfter(true);// True:图片停在动画结束位置
					mAnimation.setDuration(1);
					mImageView.startAnimation(mAnimation);
					mHorizontalScrollView.invalidate();
	                // Leaves endPosition at the tab edge so the next onPageSelected animates from
	                // there.
	                endPosition = currentFragmentIndex * (item_width);
				}
			}
		}
	}
    
	@Override
	public void onClick(View v) {
		// The tag is the tab index set in initNav; only the three tab layouts use this listener.
		int position = (Integer)v.getTag();
		pager.setCurrentItem(position);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
    /*
     * 获得最新的任务信息
     */
    public void getTaskList() {
		// A non-cancelable progress dialog covers the fetch, and every callback dismisses it.
		final MyProgressDialog pd = new MyProgressDialog(
				mActivity,mActivity.getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		// Fixed start time passed as the last-update marker for the request.
		String last_update_time="2015-01-01 00:00:00";
		VehicleManagerWebService.getTaskList(last_update_time, new GetTaskListListener() {
			public void onSuccess(String code, String msg, List<TaskInfo> data) {
				// Server tasks are stored before updateTabUI reads the counts, so the labels
				// reflect the new data.
				mTaskService.emptyAndSaveServerTaskList2DB(data);
				updateTabUI();
				initViewPager();
				// Starts one download per attachment URL of each task. The task id lets each saved
				// image be linked back to its task.
				for(TaskInfo ti : data){
					for(String url : ti.getAttachment_list()){
						getNetBitmap(url, ti.getTask_id());
					}
				}
				pd.dismiss();
			}

			// On failure the pager is still built so the tabs work, and the counts come from
			// whatever is stored locally.
			public void onError(String code, String msg) {
				pd.dismiss();
				initViewPager();
				updateTabUI();
			}

			public void onTokenExpired() {
				// 已失效，重新获取token，然后再调一遍本方法
				pd.dismiss();
				// 读取保存的登录名和密码，重新登录
				String login_name = VehicleManagerWebService.getLoginName();
				String login_password = VehicleManagerWebService.getPassword();
				// This dialog shadows the outer pd, which was already dismissed above.
				final MyProgressDialog pd = new MyProgressDialog(
						TaskActivity.this, TaskActivity.this.getResources()
								.getString(R.string.logining));
				pd.setCancelable(false);
				pd.show();

				VehicleManagerWebService.login(login_name, login_password,
						new LoginListener() {
							public void onSuccess(String code, String msg,
									AccessToken data) {
								Util.showToast(getString(R.string.login_success), TaskActivity.this);
								pd.dismiss();
								// Retries the whole fetch with the new token, including a new
								// progress dialog.
								getTaskList();
							}

							public void onError(String code, String msg) {
								Util.showToast(msg, TaskActivity.this);
								pd.dismiss();
								// 清除存储的token、登录名、密码，返回到登录页面进行重新登陆
								VehicleManagerWebService.saveToken("");
								VehicleManagerWebService.saveLoginName("");
								VehicleManagerWebService.savePassword("");
								// 登录模块为单独的activity，activity之间栈的管理，清空其上所有已开启的activity，
								// 并重新创建登录activity
								Intent i = new Intent(TaskActivity.this, ActivityLogin.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
							}
						});
			}
		});
	}
    
    /**
     * Saves the image under <external storage>/vehiclemanager/, named after the whole URL with each
     * character other than a letter, digit, '_', '.' or '-' turned into '_', so URLs that end in the
     * same name keep apart. A file that cannot be written gets no attachment record.
     */
    private void getNetBitmap( final String url,final String task_id){
    	 System.out.println("--------getNetBitmap---------->"+url);
     	VehicleManagerWebService.getNetBitmap(url, new GetNetBitmapListener() {
     		public void onSuccess(Bitmap bitmap) {
     			String name=url.replaceAll("[^\\w.-]", "_");
     			// 创建照片存储文件夹
     			FileOutputStream out = null;
     			String base_path = Environment.getExternalStorageDirectory().getPath();
     			File file_path = new File( base_path + "/vehiclemanager/");
     			// The folder is created before the file is opened, because FileOutputStream throws
     			// FileNotFoundException when the directory is missing.
     			file_path.mkdirs();
     			String fileName = base_path + "/vehiclemanager/"+name;
     			try {
     				out = new FileOutputStream(fileName);
     				// JPEG at quality 100. The stream is flushed and closed in finally whether or
     				// not writing throws.
     				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);// 把图片写入到文件
     			} catch (FileNotFoundException e) {
     				e.printStackTrace();
     				// The finally block still runs before this return.
     				return;
     			} finally {
     				try {
     					if (out != null) {
     						out.flush();
     						out.close();
     					}
     				} catch (IOException e) {
     					e.printStackTrace();
     				}
     			}
     			//保存返回的图片的URL到任务附件表
     			TaskAttachment ta = new TaskAttachment();
    		    // Each saved image becomes its own attachment row with a random UUID id. The row
    		    // holds both the remote URL and the local file path and is tied to the task looked
    		    // up by id.
    		    ta.setTask(mTaskService.getTaskById(task_id));
    		    ta.setTask_attachment_id(UUID.randomUUID().toString());
    		    ta.setTask_attachment_url(url);
    		    ta.setTask_attachment_path(fileName);
    		    mTaskAttachmentService.saveTaskAttachment(ta);
     		}
     		public void onError() {
     		
     		}
     	});
     }
    
    protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
     		default:
				break;
			}
		}
	}
}
