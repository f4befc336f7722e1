/*
 * Hosts the app's five screens as tabs and handles update notices. initTabs adds each tab with an
 * icon indicator and records a TabItem holding that tab's selected and unselected drawables.
 * tabChangeListener swaps the icons on every change and sends a broadcast when the user leaves the
 * recommend tab. A VersionInfo extra with a non-empty url, in the launching intent or a later one,
 * opens SettingActivity. Otherwise startup checks for a new version and may post a notification
 * that relaunches this activity with that extra. Static fields hold the application context, tab
 * host and tab widget.
 */
package cn.com.galvevio.mv.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.TabItem;
import cn.com.galvevio.mv.bean.VersionInfo;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.AppCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.util.MVUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends TabActivity{

	/**
	 * Tab tags; onTabChanged compares them with the incoming tabId and with each TabItem's tag.
	 */
	private static final String TAB_RECOMMEND = "tab_news";
	private static final String TAB_MUSIC = "tab_dynamic";
	private static final String TAB_HOT = "tab_movie";
	private static final String TAB_FAVORITE = "tab_pic";
	private static final String TAB_SEARCH = "tab_setting";

	public static Context context;
	static TabHost tabHost;
	static TabWidget tabWidget;

	/**
	 * Tag of the tab now shown, starting at the first tab added; onTabChanged compares it to
	 * detect leaving the recommend tab.
	 */
	private String selectedTabId = TAB_RECOMMEND;
	
	private List<TabItem> tabItems = new ArrayList<TabItem>();
	
	/**
	 * Notification id; posting again with the same id replaces an earlier update notice.
	 */
	public static final int UPDATE_NOTIFY_CODE = 22;
	
	/**
	 * Action of the broadcast sent by sendRecommendResetPageBroadcast.
	 */
	public static final String ACTION_RESET_RECOMMEND_PAGE = "cn.com.galvevio.mv.RESET_NEWS_PAGE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		context = getApplicationContext();

		initTabs();
		clearCacheDir();
		
		VersionInfo versionInfo = (VersionInfo)getIntent().getSerializableExtra("versionInfo");
		// A non-empty url means the launch carries update info, so the settings page opens and no
		// new version check is made.
		if(versionInfo != null && !versionInfo.url.equals("")){
			gotoSettingPage(versionInfo);
		}else{
			checkUpdateInfo();
		}
		MVUtils.writeLog(getApplicationContext(), "home_page");
    }
	
	@Override
    public void onNewIntent(Intent newIntent){
		// Reached when the update notification relaunches this activity while an instance already
		// exists, because of the SINGLE_TOP and CLEAR_TOP flags.
		VersionInfo versionInfo = (VersionInfo)newIntent.getSerializableExtra("versionInfo");
		if(versionInfo != null && !versionInfo.url.equals("")){
			gotoSettingPage(versionInfo);
		}
	}

	private void gotoSettingPage(VersionInfo versionInfo) {
		Intent intent = new Intent(this, SettingActivity.class);
		intent.putExtra("versionInfo", versionInfo);
		startActivity(intent);
	}

	public void initTabs() {

		tabHost = getTabHost();
		tabWidget = getTabWidget();

		// Each tab follows one pattern: inflate an indicator, show its unselected icon, add the
		// spec with its content activity, and record a TabItem. The order of addTab calls sets the
		// tab order.
		RelativeLayout recommendIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidget, false);
		ImageView tab_recommend = (ImageView) recommendIndicator.findViewById(R.id.icon);
		tab_recommend.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tab_home_unselected));
		TabHost.TabSpec recommendSpec = tabHost.newTabSpec(TAB_RECOMMEND).setIndicator(recommendIndicator).setContent(new Intent(this, RecommendActivity.class));
		tabHost.addTab(recommendSpec);	 
		TabItem recommendTab = new TabItem(TAB_RECOMMEND, tab_recommend, R.drawable.tab_home_selected, R.drawable.tab_home_unselected);
		tabItems.add(recommendTab);
		
		RelativeLayout musicIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidget, false);
		ImageView tab_music = (ImageView) musicIndicator.findViewById(R.id.icon);
		tab_music.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tab_music_unselected));
		TabHost.TabSpec musicSpec = tabHost.newTabSpec(TAB_MUSIC).setIndicator(musicIndicator).setContent(new Intent(this, MusicActivity.class));
		tabHost.addTab(musicSpec);
		TabItem musicTab = new TabItem(TAB_MUSIC, tab_music, R.drawable.tab_music_selected, R.drawable.tab_music_unselected);
		tabItems.add(musicTab);
		
		RelativeLayout hotIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidget, false);
		ImageView tab_hot = (ImageView) hotIndicator.findViewById(R.id.icon);
		tab_hot.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tab_hot_unselected));
		Intent hotIntent = new Intent(this, HotMvActivity.class);
		TabHost.TabSpec hotSpec = tabHost.newTabSpec(TAB_HOT).setIndicator(hotIndicator).setContent(hotIntent);
		tabHost.addTab(hotSpec);
		TabItem hotTab = new TabItem(TAB_HOT, tab_hot, R.drawable.tab_hot_selected, R.drawable.tab_hot_unselected);
		tabItems.add(hotTab);
		
		
		RelativeLayout favIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidget, false);
		ImageView tab_fav = (ImageView) favIndicator.findViewById(R.id.icon);
		tab_fav.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tab_fav_unselected));
		Intent favIntent = new Intent(this, FavoriteActivity.class);
		TabHost.TabSpec favSpec = tabHost.newTabSpec(TAB_FAVORITE).setIndicator(favIndicator).setContent(favIntent);
		tabHost.addTab(favSpec);
		TabItem favTab = new TabItem(TAB_FAVORITE, tab_fav, R.drawable.tab_fav_selected, R.drawable.tab_fav_unselected);
		tabItems.add(favTab);

		RelativeLayout searchIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidget, false);
		ImageView tab_search = (ImageView) searchIndicator.findViewById(R.id.icon);
		tab_search.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tab_search_unselected));
		Intent searchIntent = new Intent(this, SearchActivity.class);
		TabHost.TabSpec searchSpec = tabHost.newTabSpec(TAB_SEARCH).setIndicator(searchIndicator).setContent(searchIntent);
		tabHost.addTab(searchSpec);
		TabItem searchTab = new TabItem(TAB_SEARCH, tab_search, R.drawable.tab_search_selected, R.drawable.tab_search_unselected);
		tabItems.add(searchTab);

		
		// The listener is set after every tab is added, so adding the tabs triggers no icon
		// updates.
		tabHost.setOnTabChangedListener(tabChangeListener);
	
	}

	private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			// Fires only when moving away from recommend, for example from recommend to search. It
			// does not fire from search to recommend or when recommend is reselected.
			if(selectedTabId.equals(TAB_RECOMMEND) && !selectedTabId.equals(tabId)){
				//重置推荐页面
				sendRecommendResetPageBroadcast();
			}
			
			selectedTabId = tabId;
			// The tags are distinct, so exactly one TabItem gets its selected icon and every other
			// TabItem gets its unselected one.
			for(TabItem tabItem : tabItems){
				if(tabItem.tag.equals(tabId)){
					tabItem.selected();
				}else{
					tabItem.unselected();
				}
			}
		}
	};
	
	private void clearCacheDir(){
		new Thread(new Runnable(){
			public void run(){
				CacheManager.deleteAllExpiredLocalCacheFiles(HomeActivity.this);
			}
		}).run();
	}
	
	private void checkUpdateInfo(){
		new Thread(new Runnable(){
			public void run(){
				HttpRequestCallback callback = new HttpRequestCallback(){
					@Override
					public void onDataReturned(UIData uiData) {
						if(uiData != null && uiData.getDataSet() != null){
							VersionInfo versionInfo = (VersionInfo)uiData.getDataSet();
							// Notifies only when AppCenter reports the returned version as newer.
							if(AppCenter.isNewVersion(getApplicationContext(), versionInfo)){
								notifyUpdateInfo(versionInfo);
							}
						}
					}
				};
				AppCenter.checkNewVersion(getApplicationContext(), callback);
			}
		}).run();
	}
	
	@SuppressWarnings("deprecation")
	private void notifyUpdateInfo(VersionInfo versionInfo){
		//判断是否需要提示版本更新信息
		boolean notifyFlag = AppCenter.needNotifyVersionUpdate(getApplicationContext() , versionInfo.version);
		// needNotifyVersionUpdate decides, for this version string, whether the notice is shown at
		// all.
		if(notifyFlag){
			// NotificationManager
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notifyManager = (NotificationManager) getSystemService(ns);

			// Notification
			Notification notification = new Notification(
					R.drawable.icon, null, System.currentTimeMillis());

			// Intent
			Intent updateIntent = new Intent(this, HomeActivity.class);
			updateIntent.putExtra("versionInfo" , versionInfo);
			// SINGLE_TOP with CLEAR_TOP lets a tap reach an existing HomeActivity through
			// onNewIntent instead of stacking a new one.
			updateIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
					Intent.FLAG_ACTIVITY_SINGLE_TOP | 
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extra carries the
			// latest VersionInfo.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, updateIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			// set info
			notification.setLatestEventInfo(this, "ExampleMV客户端更新提示：", "版本号： " + versionInfo.version, contentIntent);

			// flag
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// notify
			notifyManager.notify(UPDATE_NOTIFY_CODE, notification);
		}
	}
	
	//重置推荐页面状态
	public void sendRecommendResetPageBroadcast(){
		// The broadcast carries no extras; the action alone tells receivers to reset.
		sendBroadcast(new Intent(ACTION_RESET_RECOMMEND_PAGE));
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
	
}
