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

	private static final String TAB_NEWS = "tab_news";
	private static final String TAB_DYNAMIC = "tab_dynamic";
	private static final String TAB_MOVIE = "tab_movie";
	private static final String TAB_PIC = "tab_pic";
	private static final String TAB_SETTING = "tab_setting";

	public static Context context;
	static TabHost tabHost;
	static TabWidget tabWidget;

	private String selectedTabId = TAB_NEWS;
	
	private List<TabItem> tabItems = new ArrayList<TabItem>();
	
	public static final int UPDATE_NOTIFY_CODE = 22;
	
	public static final String ACTION_RESET_NEWS_PAGE = "cn.com.galvevio.mv.RESET_NEWS_PAGE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		context = getApplicationContext();

		initTabs();
		clearCacheDir();
		
		VersionInfo versionInfo = (VersionInfo)getIntent().getSerializableExtra("versionInfo");
		if(versionInfo != null && !versionInfo.url.equals("")){
			gotoSettingPage(versionInfo);
		}else{
			checkUpdateInfo();
		}
		MVUtils.writeLog(getApplicationContext(), "home_page");
    }
	
	@Override
    public void onNewIntent(Intent newIntent){
		VersionInfo versionInfo = (VersionInfo)newIntent.getSerializableExtra("versionInfo");
		if(versionInfo != null && !versionInfo.url.equals("")){
			gotoSettingPage(versionInfo);
		}
	}

	private void gotoSettingPage(VersionInfo versionInfo) {
		Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
		intent.putExtra("versionInfo", versionInfo);
		startActivity(intent);
	}

	public void initTabs() {

		tabHost = getTabHost();
		tabWidget = getTabWidget();

		RelativeLayout newsIndicator = (RelativeLayout) LayoutInflater.from(HomeActivity.this).inflate(R.layout.tab_indicator, tabWidget, false);
		ImageView tab_news = (ImageView) newsIndicator.findViewById(R.id.icon);
		tab_news.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tab_home_unselected));
		TabHost.TabSpec newsSpec = tabHost.newTabSpec(TAB_NEWS).setIndicator(newsIndicator).setContent(new Intent(this, RecommendActivity.class));
		tabHost.addTab(newsSpec);	 
		TabItem newsTab = new TabItem(TAB_NEWS, tab_news, R.drawable.tab_home_selected, R.drawable.tab_home_unselected);
		tabItems.add(newsTab);
		
		RelativeLayout dynamicIndicator = (RelativeLayout) LayoutInflater.from(HomeActivity.this).inflate(R.layout.tab_indicator, tabWidget, false);
		ImageView tab_dynamic = (ImageView) dynamicIndicator.findViewById(R.id.icon);
		tab_dynamic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tab_music_unselected));
		TabHost.TabSpec dynamicSpec = tabHost.newTabSpec(TAB_DYNAMIC).setIndicator(dynamicIndicator).setContent(new Intent(this, MusicActivity.class));
		tabHost.addTab(dynamicSpec);
		TabItem dynTab = new TabItem(TAB_DYNAMIC, tab_dynamic, R.drawable.tab_music_selected, R.drawable.tab_music_unselected);
		tabItems.add(dynTab);
		
		RelativeLayout movieIndicator = (RelativeLayout) LayoutInflater.from(HomeActivity.this).inflate(R.layout.tab_indicator, tabWidget, false);
		ImageView tab_movie = (ImageView) movieIndicator.findViewById(R.id.icon);
		tab_movie.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tab_hot_unselected));
		Intent movieIntent = new Intent(this, HotMvActivity.class);
		TabHost.TabSpec movieSpec = tabHost.newTabSpec(TAB_MOVIE).setIndicator(movieIndicator).setContent(movieIntent);
		tabHost.addTab(movieSpec);
		TabItem movieTab = new TabItem(TAB_MOVIE, tab_movie, R.drawable.tab_hot_selected, R.drawable.tab_hot_unselected);
		tabItems.add(movieTab);
		
		
		RelativeLayout picIndicator = (RelativeLayout) LayoutInflater.from(HomeActivity.this).inflate(R.layout.tab_indicator, tabWidget, false);
		ImageView tab_pic = (ImageView) picIndicator.findViewById(R.id.icon);
		tab_pic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tab_fav_unselected));
		Intent picIntent = new Intent(this, FavoriteActivity.class);
		TabHost.TabSpec picSpec = tabHost.newTabSpec(TAB_PIC).setIndicator(picIndicator).setContent(picIntent);
		tabHost.addTab(picSpec);
		TabItem picTab = new TabItem(TAB_PIC, tab_pic, R.drawable.tab_fav_selected, R.drawable.tab_fav_unselected);
		tabItems.add(picTab);

		RelativeLayout settingIndicator = (RelativeLayout) LayoutInflater.from(HomeActivity.this).inflate(R.layout.tab_indicator, tabWidget, false);
		ImageView tab_setting = (ImageView) settingIndicator.findViewById(R.id.icon);
		tab_setting.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tab_search_unselected));
		Intent settingIntent = new Intent(this, SearchActivity.class);
		TabHost.TabSpec settingSpec = tabHost.newTabSpec(TAB_SETTING).setIndicator(settingIndicator).setContent(settingIntent);
		tabHost.addTab(settingSpec);
		TabItem settingTab = new TabItem(TAB_SETTING, tab_setting, R.drawable.tab_search_selected, R.drawable.tab_search_unselected);
		tabItems.add(settingTab);

		
		tabHost.setOnTabChangedListener(tabChangeListener);
	
	}

	private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			if(selectedTabId.equals(TAB_NEWS) && !selectedTabId.equals(tabId)){
				//重置推荐页面
				sendNewsResetPageBroadcast();
			}
			
			selectedTabId = tabId;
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
		if(notifyFlag){
			// NotificationManager
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notifyManager = (NotificationManager) getSystemService(ns);

			// Notification
			Notification notification = new Notification(
					R.drawable.icon, null, System.currentTimeMillis());

			// Intent
			Intent updateIntent = new Intent(HomeActivity.this, HomeActivity.class);
			updateIntent.putExtra("versionInfo" , versionInfo);
			updateIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
					Intent.FLAG_ACTIVITY_SINGLE_TOP | 
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(HomeActivity.this, 0, updateIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			// set info
			notification.setLatestEventInfo(HomeActivity.this, "ExampleMV客户端更新提示：", "版本号： " + versionInfo.version, contentIntent);

			// flag
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// notify
			notifyManager.notify(UPDATE_NOTIFY_CODE, notification);
		}
	}
	
	//重置推荐页面状态
	public void sendNewsResetPageBroadcast(){
		sendBroadcast(new Intent(ACTION_RESET_NEWS_PAGE));
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
	
}
