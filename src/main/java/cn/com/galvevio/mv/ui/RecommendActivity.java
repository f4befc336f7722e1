/*
 * Builds the recommendation page: a PullToRefreshListView whose adapter combines a focus list and
 * an MV list. The first load fetches the MV list first and then the focus list, caching non-empty
 * responses. A new adapter over both lists is set once the focus step finishes. A pull-to-refresh
 * runs the same two steps through refreshMvList and refreshFocus, with a timestamp added to each
 * URL. A broadcast scrolls back to the first row, the back key asks before finishing, and each
 * pause clears the image cache on a separate thread.
 */
package cn.com.galvevio.mv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.adapter.RecommendListAdapter;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.RecommendCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.util.MVUtils;
import cn.com.galvevio.mv.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * MV推荐界面
 *
 */
public class RecommendActivity extends Activity {
	
	private TextView titleView;
	private Button backBtn;
	private Button settingBtn;
	
	private RecommendListAdapter adapter;
	
	private PullToRefreshListView listView;
	
	/**
	 * Both lists are replaced, not edited, when data arrives, so the adapter is rebuilt each time
	 * to pick up the new objects.
	 */
	private List<MvItem> focusList;  //焦点MV图片列表
	private List<MvItem> mvList;     //MV图片列表
	
	/** 离开推荐页时重置到第一行 */
	private BroadcastReceiver resetPageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			listView.setSelection(0);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_layout);
		
		initComponent();
		
		init();
		registerReceiver(resetPageReceiver, new IntentFilter(HomeActivity.ACTION_RESET_RECOMMEND_PAGE));
		
		MVUtils.writeLog(getApplicationContext(), "main_page");
		
	}
	
	/**
	 * 初始化相关组件
	 */
	private void initComponent(){
		titleView = (TextView)findViewById(R.id.app_title);
		backBtn = (Button)findViewById(R.id.app_return_btn);
		settingBtn = (Button)findViewById(R.id.app_setting_btn);
		listView = (PullToRefreshListView)findViewById(R.id.recommend_list);
		
		// The page has no back button; the setting button opens SettingActivity.
		backBtn.setVisibility(View.GONE);
		titleView.setText(getString(R.string.recommend_title));
		settingBtn.setOnClickListener(btnClickListener);
	}
	
	private void init(){
		
		focusList = new ArrayList<MvItem>();
		mvList = new ArrayList<MvItem>();
		adapter = new RecommendListAdapter(focusList, mvList, this);
		listView.setAdapter(adapter);
		
		// Puts the list into its refreshing state before the first load; onRefreshComplete ends
		// that state when a load finishes.
		listView.prepareForRefresh();
		
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {  
            @Override  
            public void onRefresh() {  
            	refreshMvList();
            }

			
        });  
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,int position, long id) {
				if(null != mvList){
					
					// The first two list positions are not MV rows, so position 2 maps to mvList
					// index 0. A tap on an earlier row gives a negative index, and the exception
					// it throws is caught and logged.
					int index = position - 2;
					try {
						MvItem item = mvList.get(index);
						String videoUrl = item.ipadUrl;
						MVUtils.openVideoPlayer(RecommendActivity.this, videoUrl);
					} catch (Exception ex) {
						Log.e("error", "RecommendActivity: open video error" + ex.getMessage());
					}
				}
			}
			
			
		});
		
		initList();
	}
	
	/**
	 * 重新加载相关的数据
	 */
	protected void refreshMvList() {
		// The current time in milliseconds is appended, giving each refresh a distinct URL.
		String url = "http://video.galvevio.com.cn/533/2012/0301/3.json?timestamp=" + Calendar.getInstance().getTimeInMillis();
		HttpRequestCallback callback = new HttpRequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onDataReturned(UIData uiData) {
				if(uiData != null && uiData.getDataSet() != null){
					mvList = (List<MvItem>)uiData.getDataSet();
					// The focus list is refreshed only after the MV list succeeds. On failure the
					// refresh indicator is closed and the old adapter stays.
					refreshFocus();
				}else{
					listView.onRefreshComplete(MVUtils.getFormatedString(new Date()));
				}
			}
		};
		
		RecommendCenter.refreshMvRecommendList(this, url, callback);
		
	}
	/**
	 * 重新加载焦点图的相关数据
	 */
	protected void refreshFocus() {
		String url = "http://video.galvevio.com.cn/533/2012/0301/2.json?timestamp=" + Calendar.getInstance().getTimeInMillis();
		HttpRequestCallback callback = new HttpRequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onDataReturned(UIData uiData) {
				// A failed focus fetch keeps the previous focusList, but the adapter is still
				// rebuilt and the refresh finished.
				if(uiData != null && uiData.getDataSet() != null){
					focusList = (List<MvItem>)uiData.getDataSet();
					
				}
				adapter = new RecommendListAdapter(focusList, mvList, RecommendActivity.this);
				listView.setAdapter(adapter);
				listView.onRefreshComplete(MVUtils.getFormatedString(new Date()));
			}
		};
		RecommendCenter.refreshMvFocusList(this, url, callback);
		
	}
	
	private void initList(){
		HttpRequestCallback callback = new HttpRequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onDataReturned(UIData uiData) {
				if(uiData != null && uiData.getDataSet() != null){
					mvList = (List<MvItem>)uiData.getDataSet();
					// Only a non-empty list is written to the cache, so an empty response does not
					// overwrite cached data.
					if(mvList.size() > 0){
						CacheManager.addUIDataToCache(getApplicationContext(), "http://video.galvevio.com.cn/533/2012/0301/3.json", uiData);					}
					initFocus();
				}
			}
		};
		
		// A non-null list returned here continues straight to initFocus; the callback does the
		// same for data delivered later.
		mvList = RecommendCenter.getMvRecommendList(this, "http://video.galvevio.com.cn/533/2012/0301/3.json", callback);
		
		if(mvList != null){
			initFocus();
		}else{
			// An empty placeholder, so the adapter and the click handler never see a null list.
			mvList = new ArrayList<MvItem>();
		}

	}
	
	
	/**
	 * 注意： 此方法中初始化了listView对象，所以需要放在初始化数据列表(mvList)的方法调用之后
	 */
	private void initFocus() {
		
		HttpRequestCallback callback = new HttpRequestCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onDataReturned(UIData uiData) {
				if(uiData != null && uiData.getDataSet() != null){
					focusList = (List<MvItem>)uiData.getDataSet();
					if(focusList.size() > 0){
						CacheManager.addUIDataToCache(getApplicationContext(), "http://video.galvevio.com.cn/533/2012/0301/2.json", uiData);
					}
				}
				adapter = new RecommendListAdapter(focusList, mvList, RecommendActivity.this);
				listView.setAdapter(adapter);
				listView.onRefreshComplete(MVUtils.getFormatedString(new Date()));
			}
		};
		
		// Same pattern as initList: a returned list is shown at once, and the callback shows data
		// that arrives later.
		focusList = RecommendCenter.getMvFocusList(this, "http://video.galvevio.com.cn/533/2012/0301/2.json", callback);
		
		if(focusList != null){
			adapter = new RecommendListAdapter(focusList,mvList, this);
			listView.setAdapter(adapter);
			listView.onRefreshComplete(MVUtils.getFormatedString(new Date()));
		}else{
			// An empty placeholder keeps a later adapter build from receiving null.
			focusList = new ArrayList<MvItem>();
		}
		
		
	}
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch(id){
				case R.id.app_setting_btn:{
					Intent intent = new Intent(RecommendActivity.this, SettingActivity.class);
					startActivity(intent);
				}break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("keyCode  =   ", keyCode+"");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 创建退出对话框
			new AlertDialog.Builder(getParent())
					.setTitle(R.string.closs_app_message)
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {
									finish();
								}
							}).show();

			// Returning true consumes the back key, so it closes the page only through the
			// dialog's OK button.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clears the image cache off the UI thread each time the page is paused.
		Thread gcThread = new Thread(){
			public void run() {
				CacheManager.cleanImageCache();
			}
		};
		gcThread.start();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(resetPageReceiver);
		super.onDestroy();
	}

}
