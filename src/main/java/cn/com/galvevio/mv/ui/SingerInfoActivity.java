/*
 * Shows one singer's profile and paged MV list, loaded by the star id passed in the intent.
 * initData requests page 1 through MusicCenter and fills the views either at once, when a
 * SingerInfo comes back from the call, or later from the callback. getMoreListData then appends
 * further pages, with curPage and totalPage tracking the position and the adapter's last-page flag
 * hiding "more" on the final page. The weibo button starts doFocus, which first goes through
 * WeiboLoginActivity when no valid account exists and resumes the focus request from
 * onActivityResult. mvList is shared by the adapter and the item click handler, which opens the
 * tapped MV's ipadUrl.
 */
package cn.com.galvevio.mv.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.adapter.MvInfoListAdapter;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.bean.SingerInfo;
import cn.com.galvevio.mv.bean.WeiboAccount;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.BitmapCenter;
import cn.com.galvevio.mv.business.center.MusicCenter;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.util.MVUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌手信息界面
 */
public class SingerInfoActivity extends ListDataActivity {
	
	// 请求码
	private static final int REQUEST_CODE_WEIBO_LOGIN = 10;
	/**
	 * Dialog ids for showDialog; onCreateDialog maps each one to a ProgressDialog with its own
	 * message.
	 */
	private static final int LOADDING_DIALOG_INDEX = 0;
	private static final int FOCUS_DIALOG_INDEX = 1;
	
	private Button backBtn, settingBtn;
	private TextView titleView, nameView, numView;
	private ImageView picView;
	private Button weiboBtn;
	private ListView listView;
	
	/**
	 * Holds whichever ProgressDialog onCreateDialog built last; showDialog builds each id's dialog
	 * only once and reuses it after that.
	 */
	private ProgressDialog proDialog;
	private MvInfoListAdapter adapter; 
	private List<MvItem> mvList;
	
	private SingerInfo singerInfo;
	
	private String starId; //歌手ID
	/**
	 * Both are overwritten from every loaded SingerInfo; curPage is bumped before a "more" request
	 * and rolled back if that page returns no data.
	 */
	private int totalPage = 1;
	private int curPage = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singer_info_layout);
		
		starId = getIntent().getStringExtra("starId");
		// A missing or empty starId is only logged; loading still goes ahead, with the value as it
		// stands concatenated into the request URL.
		if (starId == null || starId.equals("")) {
			// get starId error
			Log.e("error", "starId is not correct");
		}
		
		backBtn = (Button) findViewById(R.id.app_return_btn);
		settingBtn = (Button) findViewById(R.id.app_setting_btn);
		titleView = (TextView) findViewById(R.id.app_title);
		picView = (ImageView) findViewById(R.id.singer_singer_pic);
		nameView = (TextView) findViewById(R.id.singer_singername);
		numView = (TextView) findViewById(R.id.singer_mvcount);
		weiboBtn = (Button) findViewById(R.id.singer_weibo_btn);
		listView = (ListView) findViewById(R.id.singer_mvlist);
		
		// initView must run first, because it creates the adapter that updateUIWithData and
		// updatePageInfo write to.
		initView();
		initData();
		
		// Log
		MVUtils.writeLog(getApplicationContext(), "singer_info_page");
	}
	
	private void initData() {
		// The dialog is shown before the request so that either the synchronous path or the
		// callback can dismiss it.
		showDialog(LOADDING_DIALOG_INDEX);
		
		String url = "http://mv.video.galvevio.com.cn/api/singer/sid_" + starId + "?page=1";
		HttpRequestCallback callback = new HttpRequestCallback() {

			@Override
			public void onDataReturned(UIData uiData) {
				// Only a non-null result is cached under the page-1 URL; a null result still
				// dismisses the dialog below.
				if (uiData != null && uiData.getDataSet() != null) {
					singerInfo = (SingerInfo) uiData.getDataSet();
					if (singerInfo != null) {
						updateUIWithData(singerInfo);
					}
					// cache data
					CacheManager.addUIDataToCache(getApplicationContext(), url, uiData);
				}
				proDialog.dismiss();
			}
		};
		// A non-null return means the data was available right away, so the views are filled here
		// without waiting for the callback.
		singerInfo = MusicCenter.getSingerInfo(this, url, callback);
		if (singerInfo != null) {
			proDialog.dismiss();
			updateUIWithData(singerInfo);
		}
	}

	protected void updateUIWithData(SingerInfo singerInfo) {
		nameView.setText(singerInfo.name);
		numView.setText("有歌曲: " + singerInfo.videoCount + "首");
		WeiboAccount weiboAccount = singerInfo.weiboAccount;
		// The weibo button keeps its layout visibility unless the singer has a weibo account.
		if (weiboAccount != null) {
			weiboBtn.setVisibility(View.VISIBLE);
			weiboBtn.setOnClickListener(clickListener);
		}
		setImgView(picView, singerInfo.picture);
		updatePageInfo(singerInfo);
		// The field is kept pointing at the adapter's list because item clicks index into it. If
		// mvList is null, the previous list stays in place. It is a copy, so that "more" leaves
		// the cached page as served.
		mvList = singerInfo.mvList;
		if (mvList != null) {
			mvList = new ArrayList<MvItem>(mvList);
			adapter.updateMvList(mvList);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 更新分页信息
	 * @param singerInfo
	 */
	private void updatePageInfo(SingerInfo singerInfo) {
		// Example: curPage 3 with totalPage 3 sets the last-page flag so the adapter drops "more";
		// curPage 2 of 5 clears it.
		curPage = singerInfo.curPage;
		totalPage = singerInfo.totalPage;
		if (curPage == totalPage) {
			// 当page已经为最后一页时，不显示“更多”按钮
			adapter.setLastPageFlag(true);
		} else {
			adapter.setLastPageFlag(false);
		}
	}

	/**
	 * 设置歌手图片
	 * @param picture 歌手图片的URL
	 */
	private void setImgView(final ImageView picView, final String picture) {
		HttpRequestCallback callback = new HttpRequestCallback() {

			@Override
			public void onDataReturned(UIData uiData) {
				// Downloaded bytes are decoded for display and also passed to BitmapCenter's cache
				// under the same picture URL used for the fetch.
				if (uiData != null && uiData.getDataSet() != null) {
					byte[] data = (byte[]) uiData.getDataSet();
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					picView.setImageBitmap(bitmap);
					BitmapCenter.addBitmapToCache(getApplicationContext(), data, picture);
				}
			}
		};
		// A non-null bitmap is shown at once; otherwise the image appears when the callback fires.
		Bitmap bitmap = BitmapCenter.getImageBitmap(this, picture, callback);
		if (bitmap != null) {
			picView.setImageBitmap(bitmap);
		}
	}

	private void initView() {
		settingBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(clickListener);
		// clickListener is a field initializer, so it is already set by the time onCreate reaches
		// this line.
		weiboBtn.setOnClickListener(clickListener);
		titleView.setText(R.string.singer_info_title);
		
		// Starts empty so the list shows nothing until the first page arrives; the field is later
		// replaced by updateUIWithData and refreshUIWithData.
		mvList = new ArrayList<MvItem>();
		adapter = new MvInfoListAdapter(this, mvList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				if (mvList != null) {
					try {
						// position indexes mvList directly, which matches the rows as long as the
						// adapter was last given this same list; an out-of-range index or a
						// failure opening the player is caught and only logged.
						MvItem mvItem = mvList.get(position);
						String vidoUrl = mvItem.ipadUrl;
						MVUtils.openVideoPlayer(SingerInfoActivity.this, vidoUrl);
					} catch (Exception e) {
						Log.e("error", "HotMvActivity: open video error");
					}
				}
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case LOADDING_DIALOG_INDEX:
			proDialog = new ProgressDialog(this);
			proDialog.setMessage(getResources().getString(R.string.data_loadding));
			break;
		case FOCUS_DIALOG_INDEX:
			proDialog = new ProgressDialog(this);
			proDialog.setMessage(getResources().getString(R.string.request_treating));
			break;
		default:
			break;
		}
		// For an id with no case, the previously built dialog, or null, is returned.
		return proDialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so MVUtils.setDialogText is reapplied each time the dialog is
		// displayed, not only when it is created.
		View view = dialog.getWindow().getDecorView();
		MVUtils.setDialogText(view);
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public void getMoreListData() {
		// Example: with curPage 2 this requests page=3; if the callback gets no data, curPage goes
		// back to 2.
		curPage = curPage + 1;
		String url = "http://mv.video.galvevio.com.cn/api/singer/sid_" + starId + "?page=" + curPage;
		HttpRequestCallback callback = new HttpRequestCallback() {
			
			@Override
			public void onDataReturned(UIData uiData) {
				if (uiData != null && uiData.getDataSet() != null) {
					SingerInfo singerInfo =  (SingerInfo) uiData.getDataSet();
					refreshUIWithData(singerInfo);
				} else {
					// not data to refresh
					curPage = curPage - 1;
					// 刷新界面，去掉加载更多按钮
					adapter.notifyDataSetChanged();
				}
			}
		};
		// The return value is ignored here, so more pages are added only from the callback.
		MusicCenter.getSingerInfo(this, url, callback);
	}

	protected void refreshUIWithData(SingerInfo singerInfo) {
		updatePageInfo(singerInfo);
		// The new page is appended to the current list and the result becomes mvList, so item
		// clicks and the adapter keep using the same list.
		mvList = MusicCenter.appendListToList(mvList, singerInfo.mvList);
		
		adapter.updateMvList(mvList);
		adapter.notifyDataSetChanged();
	}
	
	protected void doFocus() {
		// Without a valid account, the login screen is opened with hasCallback true so it returns
		// RESULT_OK instead of opening its own account page, and onActivityResult then calls
		// doFocus again.
		if (!WeiboCenter.isWeiboAccountValid(getApplicationContext())) {
			Intent intent = new Intent(this, WeiboLoginActivity.class);
			intent.putExtra("hasCallback", true);
			startActivityForResult(intent, REQUEST_CODE_WEIBO_LOGIN);
		} else {
			showDialog(FOCUS_DIALOG_INDEX);
			HttpRequestCallback callback = new HttpRequestCallback() {
				
				@Override
				public void onDataReturned(UIData uiData) {
					if (proDialog != null) {
						proDialog.dismiss();
					}
					
					if (uiData != null && uiData.getDataSet() != null) {
						// A false result with status 20506 means the singer is already followed;
						// any other false result is shown as a plain failure.
						boolean isSuccess = (Boolean) uiData.getDataSet();
						if (isSuccess) {
							MVUtils.toast(getApplicationContext(), R.string.focus_success);
						} else if (uiData.getStatusCode() == 20506){  // has focused
							MVUtils.toast(getApplicationContext(), "无需重复关注");
						} else {
							MVUtils.toast(getApplicationContext(), R.string.focus_failure);
						}
					} else if (uiData != null) {
						// With no data set, the server's error message is shown; a null uiData
						// falls through to the generic failure text.
						MVUtils.toast(getApplicationContext(), uiData.getErrorMsg());
					} else {
						MVUtils.toast(getApplicationContext(), R.string.focus_failure);
					}
				}
			};
			
			// Relies on singerInfo having been loaded by initData before the button is pressed.
			String uid = singerInfo.getUid();
			WeiboCenter.focusSinger(this, uid, callback);
		}
	}

	/* (non-JavaDoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including a cancelled login, drops the focus request.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_WEIBO_LOGIN:
				// return to this activity, do focus now
				doFocus();
				break;
			default:
				break;
			}
		} 
	}
	
	/**
	 * 监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.app_return_btn:
				finish();
				break;
			case R.id.singer_weibo_btn:
				doFocus();
				break;
			}
		}
	};
}
