/*
 * Shows one music video's details (title, singer, duration and singer picture) and, below them, a
 * list of videos from the hot-channel feed that open in the video player when tapped. onCreate
 * reads the MvItem extra, binds views, fills the header only when the item is present, then loads
 * the list. The list load, the favourite request and the picture load each go through a center
 * class with an HttpRequestCallback. Each callback updates the screen when data arrives and, for
 * the list, writes the result to CacheManager. The shared proDialog field links the two managed
 * progress dialogs to the callbacks that dismiss them.
 */
package cn.com.galvevio.mv.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.adapter.MvInfoListAdapter;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.BitmapCenter;
import cn.com.galvevio.mv.business.center.FavCenter;
import cn.com.galvevio.mv.business.center.MusicCenter;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.util.MVUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MvInfoActivity extends ListDataActivity{
	
	/**
	 * Managed-dialog ids for onCreateDialog: 1 is shown while a favourite request is running, 2
	 * while the list is loading.
	 */
	private  static final int REQUEST_DIALOG_INDEX = 1;
	private static final int LOADDING_DIALOG_INDEX = 2;
	/**
	 * Request code for the login screen; onActivityResult retries addFav when the login returns
	 * RESULT_OK.
	 */
	private static final int REQUEST_CODE_WEIBO_LOGIN = 10;
	
	private TextView singerNameView;
	private TextView timeView;
	private TextView titleView;
	private Button backBtn;
	private Button settingBtn;
	private ImageView singerPicView;
	private ImageView favAddBtn;
	private ImageView shareBtn;
	private LinearLayout nameLayout;  //歌手栏
	
	private MvItem mvItem;
	private ListView listView;
	
	/**
	 * Holds whichever progress dialog onCreateDialog built last, so each callback dismisses the
	 * dialog that was current when it fires.
	 */
	private ProgressDialog proDialog;
	/**
	 * The list the adapter shows; updateListView replaces it with one list picked from the fetched
	 * map.
	 */
	private List<MvItem> mvList;
	
	private MvInfoListAdapter adapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mv_info_layout);
		
		// May be null. initView is then skipped and the header widgets keep their layout defaults.
		mvItem = (MvItem)getIntent().getSerializableExtra("mvItem");
		
		// Views must be bound before initView and initListData use them.
		initComponent();
		
		
		if(mvItem != null){
			initView();
		}else{
			Log.e("MvInfoActivity", "mvItem is null");
		}
		
		initListData();
		
		MVUtils.writeLog(getApplicationContext(), "mv_info_page");
	}
	
	/**
	 * 初始化相关的列表数据
	 */
	private void initListData(){
		// Shown before the request starts; it is dismissed by the direct-result branch below or by
		// the callback.
		showDialog(LOADDING_DIALOG_INDEX);
		
		mvList = new ArrayList<MvItem>();
		adapter = new MvInfoListAdapter(this, mvList);
		listView.setAdapter(adapter);
		// A zero (transparent) cache colour hint, so scrolling the list does not paint an opaque
		// background behind the rows.
		listView.setCacheColorHint(0);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,int position, long id) {
				if(null != mvList){
					try {
						// The position indexes mvList directly, so it must be the same list the
						// adapter last received from updateListView.
						MvItem item = mvList.get(position);
						String vidoUrl = item.ipadUrl;
						MVUtils.openVideoPlayer(MvInfoActivity.this, vidoUrl);
					} catch (Exception e) {
						Log.e("error", "HotMvActivity: open video error");
					}
				}
			}
		});
		
		
		HttpRequestCallback callback = new HttpRequestCallback() {
			@Override
			public void onDataReturned(UIData uiData) {
				// The loading dialog is dismissed even when the response carries no data.
				if(proDialog != null){
					proDialog.dismiss();
				}
				
				if(uiData != null && uiData.getDataSet() != null){
					@SuppressWarnings("unchecked")
					Map<String, List<MvItem>> mvListMap = (Map<String, List<MvItem>>)uiData.getDataSet();
					// An empty map leaves the current rows in place; the response is still written
					// to the cache.
					if(mvListMap.size() > 0){
						updateListView(mvListMap);
					}
					CacheManager.addUIDataToCache(
							getApplicationContext(), "http://video.galvevio.com.cn/533/2012/0302/4.json", uiData);
				}
				
			}
		};
		// A non-null map returned here is shown at once. The callback handles data delivered later
		// through the same updateListView path.
		Map<String, List<MvItem>> mvListMap = MusicCenter.getHotChannelMvList(this, "http://video.galvevio.com.cn/533/2012/0302/4.json", callback);
		
		if(mvListMap != null){
			if(proDialog != null){
				proDialog.dismiss();
			}
			updateListView(mvListMap);
		}
	}
	
	
	/**
	 * Same handling as the callback in initListData, but it shows no dialog and asks MusicCenter
	 * to refresh instead of get.
	 */
	protected void refreshListData() {
		HttpRequestCallback callback = new HttpRequestCallback() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onDataReturned(UIData uiData) {
				if(uiData != null && uiData.getDataSet() != null){
					Map<String, List<MvItem>> mvListMap = (Map<String, List<MvItem>>)uiData.getDataSet();
					if(mvListMap.size() > 0){
						updateListView(mvListMap);
					}
					CacheManager.addUIDataToCache(
							getApplicationContext(), "http://video.galvevio.com.cn/533/2012/0302/4.json", uiData);
				}
			}
		};
		
		MusicCenter.refreshHotChannelMvList(this, "http://video.galvevio.com.cn/533/2012/0302/4.json", callback);
		
	}

	/**
	 * Shows one list from the map, chosen at random. Math.random() is below 1, so the index lies
	 * in 0..size-1. With 3 keys and a random value of 0.7, the index is 2 and the third key in
	 * iteration order is used.
	 */
	protected void updateListView(Map<String, List<MvItem>> mvListMap) {
		int size = mvListMap.size();
		int randomIndex = (int)(Math.random()*size);
		String key = getKeyFromMap(mvListMap, randomIndex);

		mvList = mvListMap.get(key);
		
		// Marks the adapter as being on its last page, since this screen loads no further pages.
		adapter.setLastPageFlag(true);
		adapter.updateMvList(mvList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Walks the key set until the counter reaches randomIndex and returns that key. An index past
	 * the end returns the last key visited.
	 */
	private String getKeyFromMap(Map<String, List<MvItem>> mvListMap,
			int randomIndex) {
		String key = "";
		int count = 0;
		for (Iterator<String> iterator = mvListMap.keySet().iterator(); iterator
				.hasNext();) {
			key = iterator.next();
			if(count == randomIndex){
				break;
			}
			count++;
		}
		return key;
	}
	
	/**
	 * 初始化相关组件
	 */
	private void initComponent(){
		backBtn = (Button)findViewById(R.id.app_return_btn);
		settingBtn = (Button)findViewById(R.id.app_setting_btn);
		titleView = (TextView)findViewById(R.id.app_title);
		singerNameView = (TextView)findViewById(R.id.mvinfo_singername);
		timeView = (TextView)findViewById(R.id.mvinfo_timelenght);
		singerPicView = (ImageView)findViewById(R.id.mvinfo_singer_pic);
		favAddBtn = (ImageView)findViewById(R.id.mvinfo_fav_btn);
		shareBtn = (ImageView)findViewById(R.id.mvinfo_share_btn);
		nameLayout = (LinearLayout)findViewById(R.id.mvinfo_name_layout);
		listView = (ListView)findViewById(R.id.mvinfo_list);
		
		// clickListener is a field initialised at construction, so it already exists when onCreate
		// reaches this line.
		favAddBtn.setOnClickListener(clickListener);
		shareBtn.setOnClickListener(clickListener);
	}
	
	/**
	 * 初始化页面数据
	 */
	private void initView(){
		
		settingBtn.setVisibility(View.GONE);
		
		//顶部标题
		titleView.setText(getMvTitle(mvItem.title));
		//歌手名
		singerNameView.setText(getSingerName(mvItem.singerName));
		//时长
		timeView.setText(getTimeText(mvItem.timeLength));
		
		// These two listeners are attached only when mvItem is present, because their handlers
		// read its fields.
		backBtn.setOnClickListener(clickListener);
		singerPicView.setOnClickListener(clickListener);
		
		// A singer row is clickable only when the item has a non-empty star id, since
		// gotoSingerInfoActivity passes that id on.
		if(mvItem.starId == null || mvItem.starId.equals("")){
			nameLayout.setBackgroundColor(0xffffff);
		}else{
			nameLayout.setOnClickListener(clickListener);
		}
		
		setSingerPic();
	}
	
	
	
	/**
	 * 
	 * @param singerName  歌手名称
	 * @return 超过4个字符时取前3个字符的歌手名称，其余的由".."表示
	 */
	private CharSequence getSingerName(String singerName) {
		String nameValue = singerName;
		// For example, "ABCDEF" (6 chars) becomes "ABC.."; names of up to 4 chars are shown
		// unchanged.
		if(singerName.length() > 4){
			nameValue = singerName.subSequence(0, 3) + "..";
		}
		return nameValue;
	}
	
	/**
	 *  
	 * @param timeLength  歌曲时长（ms）
	 * @return 格式化后的时长
	 */
	private CharSequence getTimeText(String timeLength) {
		CharSequence sequence;
		// The string "null" is treated like a missing value, so the user sees "0".
		if(timeLength == null || timeLength.equals("null") || timeLength.equals("")){
			sequence = "0";
		}else {
			StringBuffer buffer = new StringBuffer();
			sequence = buffer;
			// Worked example: "3725000" gives 1 hour (remainder 125000), then 2 minutes (remainder
			// 5000), then 5 seconds, shown as "1小时2分5秒". Units that come out as zero are left out,
			// so a value under 1000 ms yields an empty string.
			long timeMills = Long.parseLong(timeLength);
			if(timeMills/(60*60*1000) > 0){
				int hours = (int)(timeMills/(60*60*1000));
				buffer.append(hours);
				buffer.append("小时");
				timeMills = timeMills%(60*60*1000);
			}
			/* 60*1000 (1分钟， min)*/
			int mins = (int)(timeMills/(60*1000));
			if(mins > 0){
				buffer.append(mins);
				buffer.append("分");
				timeMills = timeMills%(60*1000);
			}
			/* 1000 (1秒钟， s)*/
			int secs = (int)(timeMills/(1000));
			if(secs > 0){
				buffer.append(secs);
				buffer.append("秒");
			}
		}
		return sequence;
	}
	
	/**
	 * 跳转到分享页面
	 */
	protected void gotoSharePage() {
		if(mvItem != null){
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("mvItem", mvItem);
			startActivity(intent);
		}
	}
	
	/**
	 * 添加到收藏
	 */
	protected void addFav(){
		/*判断授权是否合法*/
		boolean isWeiboValid = WeiboCenter.isWeiboAccountValid(this);
		// With no valid account, login is started for a result, and the favourite is added again
		// from onActivityResult after a successful login.
		if(!isWeiboValid){
			Intent intent = new Intent(this, WeiboLoginActivity.class);
			intent.putExtra("hasCallback", true);
			startActivityForResult(intent, REQUEST_CODE_WEIBO_LOGIN);
		}else{
			showDialog(REQUEST_DIALOG_INDEX);
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			String type = "musicvideo";
			try {
				// "musicvideo" is plain ASCII letters, so encoding leaves it unchanged.
				type = URLEncoder.encode(type, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("error", "addFav error: UnsupportedEncodingException");
			}
			
			pairs.add(new BasicNameValuePair("type", type));
			pairs.add(new BasicNameValuePair("uid", WeiboCenter.getWeiboUID(getApplicationContext())));
			pairs.add(new BasicNameValuePair("access_token", WeiboCenter.getAccessToken(getApplicationContext())));
			pairs.add(new BasicNameValuePair("content", getFavContent()));
			
			HttpRequestCallback addCallback = new HttpRequestCallback() {
				
				@Override
				public void onDataReturned(UIData uiData) {
					if(proDialog != null){
						proDialog.dismiss();
					}
					if(uiData != null && uiData.getDataSet() != null){
						int statusCode = uiData.getStatusCode();
						// Status 0 means added, and it also sets the new-favourite flag. 106 means
						// already favourited. Any other status closes the dialog without a
						// message.
						if(statusCode == 0){
							MVUtils.toast(getApplicationContext(), "成功添加到收藏");
							FavCenter.setNewFavFlag(getApplicationContext(), true);
						}else if(statusCode == 106){
							MVUtils.toast(getApplicationContext(), "已收藏，无需重复添加");
						}
					}
				}
			};
			FavCenter.addFav(getApplicationContext(), pairs, addCallback );
		}
	}
	
	/**
	 * 加入收藏的数据
	 */
	private String getFavContent(){
		// JSONObject.quote escapes each value as a JSON string. String.valueOf turns a null field
		// into the text "null" rather than failing.
		StringBuffer buffer = new StringBuffer();
		try {
			buffer.append("{");
			buffer.append("\"weburl\":"+JSONObject.quote(String.valueOf(mvItem.playLink)));
			buffer.append(",");
			buffer.append("\"pic\":"+JSONObject.quote(String.valueOf(mvItem.pic)));
			buffer.append(",");
			buffer.append("\"name\":"+JSONObject.quote(String.valueOf(mvItem.singerName)));
			buffer.append(",");
			buffer.append("\"ipadurl\":"+JSONObject.quote(String.valueOf(mvItem.ipadUrl)));
			buffer.append(",");
			buffer.append("\"time_length\":"+JSONObject.quote(String.valueOf(mvItem.timeLength)));
			buffer.append(",");
			buffer.append("\"star_id\":"+JSONObject.quote(String.valueOf(mvItem.starId)));
			buffer.append(",");
			buffer.append("\"title\":"+JSONObject.quote(String.valueOf(mvItem.title)));
			buffer.append("}");
		} catch (Exception e) {
			Log.e("error", "getFavContent error");
		}
		return buffer.toString();
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this once per id and then reuses the dialog, so proDialog points at the
		// dialog for whichever id was first shown most recently.
		Resources res = getResources();
		switch(id){
			case REQUEST_DIALOG_INDEX:{
				proDialog = new ProgressDialog(this);
				proDialog.setMessage(res.getString(R.string.request_treating));
			}break;
			case LOADDING_DIALOG_INDEX:{
				proDialog = new ProgressDialog(this);
				proDialog.setMessage(res.getString(R.string.data_loadding));
			}break;
			
		}
		return proDialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every display of a managed dialog and passes its root view to
		// MVUtils.setDialogText.
		View view = dialog.getWindow().getDecorView();
		MVUtils.setDialogText(view);
		super.onPrepareDialog(id, dialog);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch(id){
				case R.id.app_return_btn:{
					finish();
				}break;
				// Tapping the singer picture plays this item's video, not the singer page.
				case R.id.mvinfo_singer_pic:{
					MVUtils.openVideoPlayer(MvInfoActivity.this, mvItem.ipadUrl);
				}break;
				case R.id.mvinfo_name_layout:{
					gotoSingerInfoActivity();
				}break;
				case R.id.mvinfo_fav_btn:{
					addFav();
				}break;
				case R.id.mvinfo_share_btn:{
					gotoSharePage();
				}break;
			}
		}
	};
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled login, are ignored.
		if(resultCode == RESULT_OK){
			switch(requestCode){
				case REQUEST_CODE_WEIBO_LOGIN:{
					addFav();
				}break;
			}
		}
		
	}
	
	/**
	 * 跳转到歌手信息页面去
	 */
	protected void gotoSingerInfoActivity() {
		Intent intent = new Intent(this, SingerInfoActivity.class);
		intent.putExtra("starId", mvItem.starId);
		startActivity(intent);
	}

	private CharSequence getMvTitle(String title) {
		String value = title;
		if(title.length() > 7){
			// For example, a 10-char title becomes its first 5 chars plus "..."; titles of up to 7
			// chars are shown whole.
			value = title.substring(0, 5) + "...";
		}
		return value;
	}
	
	/**
	 * 设置歌手图片
	 */
	private void setSingerPic(){
		final String picUrl = mvItem.pic;
		HttpRequestCallback callback = new HttpRequestCallback() {
			
			@Override
			public void onDataReturned(UIData uiData) {
				if(uiData != null && uiData.getDataSet() != null){
					byte[] data = (byte[])uiData.getDataSet();
					// The downloaded bytes are stored under picUrl first, then read back as a
					// Bitmap through the cache with no callback.
					BitmapCenter.addBitmapToCache(getApplicationContext(), data, picUrl);
					singerPicView.setImageBitmap(
							BitmapCenter.getImageBitmap(
									getApplicationContext(), picUrl, null));
				}
			}
		};
		// A non-null result is shown at once; otherwise the picture appears when the callback
		// receives the download.
		Bitmap bitmap = BitmapCenter.getImageBitmap(this, picUrl, callback);
		if(bitmap != null){
			
			singerPicView.setImageBitmap(bitmap);
		}
	}


	@Override
	public void getMoreListData() {
		// Loads nothing new; it only redraws the current rows.
		adapter.notifyDataSetChanged();
		
	}

}
