/*
 * Searches for MVs or singers by the typed keyword and shows the results in one ListView, swapping
 * the adapter to match the mode. The fields searchType, targetUrl, pageIndex and totalPage are
 * shared state. A search button sets them and builds a fresh adapter. getMoreListData then reuses
 * them to fetch the next page and append it, so a search must finish before paging works. Results
 * arrive through HttpRequestCallback. Tapping a row opens the video player for an MV or
 * SingerInfoActivity for a singer.
 */
package cn.com.galvevio.mv.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.adapter.MvInfoListAdapter;
import cn.com.galvevio.mv.adapter.SingerListAdapter;
import cn.com.galvevio.mv.bean.ChannelInfo;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.bean.SingerInfo;
import cn.com.galvevio.mv.bean.SingerSearchBean;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.MusicCenter;
import cn.com.galvevio.mv.business.center.SearchCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpURLConfiguration;
import cn.com.galvevio.mv.util.MVUtils;

import java.net.URLEncoder;
import java.util.List;

public class SearchActivity extends ListDataActivity {
	/**
	 * Id passed to showDialog. onCreateDialog builds the shared progress dialog for it, and the
	 * request callbacks dismiss that dialog.
	 */
	private static final int LOADDING_DIALOG_INDEX = 1;
	private EditText keyView;
	private Button singerBtn;
	private Button musicBtn;
	private ListView listView;
	private MvInfoListAdapter musicAdapter;
	private List<MvItem> mvList;
	private List<SingerInfo> singerList;
	private SingerListAdapter singerAdapter;
	private ProgressDialog proDialog;
	/**
	 * Stays null until the first search goes out. With null, item taps fall into the singer branch
	 * and return on the null singerList, and getMoreListData fetches nothing.
	 */
	private SearchType searchType;
	/**
	 * Both page fields are one-based. Each new search resets them to 1, and every response then
	 * overwrites them with its curPage and totalPage.
	 */
	private int pageIndex = 1;
	private int totalPage = 1;
	/**
	 * Encoded search URL without any page parameter. getTargetUrl appends the page to it on each
	 * "more" request.
	 */
	private String targetUrl ;

	/** 初始化TitleBar的按钮 */
	private Button backBtn;
	private Button settingBtn;
	private TextView titleView;

	/** 按钮点击监听器 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.app_return_btn:
				finish();
				break;
			case R.id.search_music_btn:
				searchMusics();
				break;
			case R.id.search_singer_btn:
				searchSingers();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);

		backBtn = (Button) findViewById(R.id.app_return_btn);
		settingBtn = (Button) findViewById(R.id.app_setting_btn);
		titleView = (TextView) findViewById(R.id.app_title);
		keyView = (EditText) findViewById(R.id.search_key);
		singerBtn = (Button) findViewById(R.id.search_singer_btn);
		musicBtn = (Button) findViewById(R.id.search_music_btn);
		listView = (ListView) findViewById(R.id.search_list);

		titleView.setText(R.string.search_title);
		backBtn.setVisibility(View.GONE);
		settingBtn.setVisibility(View.INVISIBLE);

		backBtn.setOnClickListener(clickListener);
		musicBtn.setOnClickListener(clickListener);
		singerBtn.setOnClickListener(clickListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The position indexes whichever list belongs to the current mode. Any mode other
				// than music is handled as singer.
				if (searchType == SearchType.music) {
					if (mvList == null) {
						return;
					}
					try {
						MvItem item = mvList.get(position);
						String vidoUrl = item.ipadUrl;
						MVUtils.openVideoPlayer(SearchActivity.this, vidoUrl);
					} catch (Exception e) {
						Log.e("error", "HotMvActivity: open video error");
					}
				} else {
					if (singerList == null) {
						return;
					}
					try {
						SingerInfo singerItem = singerList.get(position);
						String starId = singerItem.getId();
						// A singer with a null or empty id opens nothing.
						if (starId == null || starId.equals("")) {
							return;
						} else {
							Intent intent = new Intent(getApplicationContext(),
									SingerInfoActivity.class);
							intent.putExtra("starId", singerItem.getId());
							startActivity(intent);
						}

					} catch (Exception e) {
						Log.e("error", "HotMvActivity: open video error");
					}
				}

			}
		});
		
		MVUtils.writeLog(getApplicationContext(), "mv_search_page");
	}

	/**
	 * Rejects an empty key, then hides the keyboard and shows the progress dialog. The trimmed key
	 * is GBK-encoded and appended to SEARCH_SINGER_URL, and that URL is kept in targetUrl for
	 * paging. The emptiness check looks at the untrimmed text, so a key of only spaces passes and
	 * is sent as an empty string.
	 */
	protected void searchSingers() {
		boolean isKeyEmpty = this.checkKeyEmpty();
		if (isKeyEmpty) {
			MVUtils.toast(this, R.string.error_key_empty);
		} else {
			// Paging is reset and the mode switched only for a search that is sent.
			this.resetParams(SearchType.singer);
			try {
				MVUtils.hideInputMethod(this, keyView);
				showDialog(LOADDING_DIALOG_INDEX);

				String key = URLEncoder.encode(keyView.getText().toString()
						.trim(), "GBK");
				String url = HttpURLConfiguration.SEARCH_SINGER_URL;
				url += key;
				targetUrl = url;

				HttpRequestCallback callback = new HttpRequestCallback() {
					@Override
					public void onDataReturned(UIData uiData) {
						proDialog.dismiss();
						// The dialog is dismissed on every response. A null result or data set
						// leaves the previous list and adapter on screen.
						if (uiData != null && uiData.getDataSet() != null) {
							SingerSearchBean singersBean = (SingerSearchBean) uiData
									.getDataSet();
							singerList = singersBean.singerList;
							// A new adapter replaces any earlier one, so results from the previous
							// search are dropped. It must exist before updatePageInfo, which sets
							// its last-page flag.
							singerAdapter = new SingerListAdapter(
									SearchActivity.this, singerList);
							updatePageInfo(singersBean);
							listView.setAdapter(singerAdapter);
						}
					}
				};
				SearchCenter.searchSinger(this, url, callback);

			} catch (Exception e) {
				Log.e("searchMusics", "searchMusics error");
			}
		}

	}

	/**
	 * Copies the server's page numbers and marks the adapter when this is the last page. For
	 * example, curPage 3 of totalPage 3 sets the flag true, while 2 of 3 sets it false.
	 * singerAdapter must already be set.
	 */
	protected void updatePageInfo(SingerSearchBean singersBean) {
		this.pageIndex = singersBean.curPage;
		this.totalPage = singersBean.totalPage;

		if (pageIndex == totalPage) {
			singerAdapter.setLastPageFlag(true);
		} else {
			singerAdapter.setLastPageFlag(false);
		}
	}

	/**
	 * Same flow as searchSingers, but it uses SEARCH_MUSIC_URL, ChannelInfo results and
	 * MvInfoListAdapter.
	 */
	protected void searchMusics() {
		boolean isKeyEmpty = this.checkKeyEmpty();
		if (isKeyEmpty) {
			MVUtils.toast(this, R.string.error_key_empty);
		} else {
			this.resetParams(SearchType.music);
			try {
				MVUtils.hideInputMethod(this, keyView);
				showDialog(LOADDING_DIALOG_INDEX);

				String key = URLEncoder.encode(keyView.getText().toString()
						.trim(), "GBK");
				String url = HttpURLConfiguration.SEARCH_MUSIC_URL;
				url += key;
				targetUrl = url;

				HttpRequestCallback callback = new HttpRequestCallback() {
					@Override
					public void onDataReturned(UIData uiData) {
						proDialog.dismiss();
						if (uiData != null && uiData.getDataSet() != null) {
							ChannelInfo channelInfo = (ChannelInfo) uiData
									.getDataSet();
							mvList = channelInfo.mvList;
							musicAdapter = new MvInfoListAdapter(
									SearchActivity.this, mvList);
							updatePageInfo(channelInfo);
							listView.setAdapter(musicAdapter);
						}
					}
				};
				SearchCenter.searchMusic(this, url, callback);

			} catch (Exception e) {
				Log.e("searchMusics", "searchMusics error");
			}

		}

	}

	/**
	 * Called only after the key passes the check, so an empty-key attempt keeps the current mode
	 * and paging.
	 */
	private void resetParams(SearchType searchType) {
		pageIndex = 1;
		totalPage = 1;
		this.searchType = searchType;
	}

	/**
	 * MV counterpart of the singer overload. musicAdapter must already be set.
	 */
	private void updatePageInfo(ChannelInfo channelInfo) {
		pageIndex = channelInfo.curPage;
		totalPage = channelInfo.totalPage;

		if (pageIndex == totalPage) {
			musicAdapter.setLastPageFlag(true);
		} else {
			musicAdapter.setLastPageFlag(false);
		}
	}

	private boolean checkKeyEmpty() {
		String keyValue = keyView.getText().toString();
		// Reports only a zero-length string as empty; whitespace counts as a key.
		return keyValue == null || keyValue.equals("");
	}

	/**
	 * 创建dialog对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and then reused. Later showDialog calls
		// therefore show the same proDialog that the callbacks dismiss. Any other id returns
		// whatever proDialog currently holds.
		switch (id) {
		case LOADDING_DIALOG_INDEX:
			proDialog = new ProgressDialog(this);
			proDialog.setMessage(getString(R.string.data_loadding));
			break;
		}
		return proDialog;
	}

	/**
	 * dialog对话框准备动作
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show, so MVUtils.setDialogText is applied to the dialog's decor view
		// each time.
		View view = dialog.getWindow().getDecorView();
		MVUtils.setDialogText(view);
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public void getMoreListData() {
		// The page number is raised before the URL is built, so the request asks for the next
		// page. Each failure branch lowers it again, so the next attempt asks for the same page.
		// For example, after page 1 the URL ends in "&page=2", and if that fails pageIndex returns
		// to 1.
		pageIndex = pageIndex + 1;
		
		String url = getTargetUrl();
		Log.i("more", "channelUrl=" + url);
		if (searchType == SearchType.music) {
			HttpRequestCallback callback = new HttpRequestCallback() {
				@Override
				public void onDataReturned(UIData uiData) {
					if (uiData != null && uiData.getDataSet() != null) {
						ChannelInfo channelInfo = (ChannelInfo) uiData
								.getDataSet();
						updatePageInfo(channelInfo);
						// New MVs are appended to the existing list and pushed into the same
						// adapter, so the rows already shown are kept.
						mvList = MusicCenter.appendListToList(mvList,
								channelInfo.mvList);
						musicAdapter.updateMvList(mvList);
						musicAdapter.notifyDataSetChanged();
					} else {
						musicAdapter.notifyDataSetChanged();
						pageIndex--;
					}
				}

			};
			// MV pages are fetched through MusicCenter.getChannelMvList using the search URL plus
			// the page number.
			MusicCenter.getChannelMvList(this, url, callback);
		} else if (searchType == SearchType.singer) {
			HttpRequestCallback callback = new HttpRequestCallback() {
				@Override
				public void onDataReturned(UIData uiData) {
					proDialog.dismiss();
					if (uiData != null && uiData.getDataSet() != null) {
						SingerSearchBean singersBean = (SingerSearchBean) uiData
								.getDataSet();
						updatePageInfo(singersBean);
						// Singer pages are appended the same way, using
						// SearchCenter.appendSingersToLists.
						singerList = SearchCenter.appendSingersToLists(singerList,
								singersBean.singerList);
						singerAdapter.updateSingerList(singerList);
						singerAdapter.notifyDataSetChanged();
					} else {
						singerAdapter.notifyDataSetChanged();
						// As for MVs, a failed page is asked for again next time.
						pageIndex--;
					}
				}
			};
			SearchCenter.searchSinger(this, url, callback);
		}

	}

	/**
	 * Joins the stored search URL with "&page=" and the current pageIndex. For example, pageIndex
	 * 2 yields targetUrl followed by "&page=2".
	 */
	private String getTargetUrl() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(targetUrl);
		buffer.append("&page=" + pageIndex);
		return buffer.toString();
	}

	private enum SearchType {
		music, singer;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		Log.i("keyCode  =   ", keyCode + ""); 
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back shows an exit confirmation built on the parent activity. Cancel does nothing,
			// and OK finishes this activity. The method returns true so the default back handling
			// does not run.
			new AlertDialog.Builder(getParent()).setTitle(R.string.closs_app_message)
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {  
	             public void onClick(DialogInterface dialog, int whichButton) {
	             }  
	         }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).show();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event); 
		}
		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The keyboard is hidden when leaving, and the image cache is cleared on a separate thread
		// so the clearing stays off the UI thread.
		MVUtils.hideInputMethod(getApplicationContext(), keyView);
		new Thread() {
            public void run() {
            	CacheManager.cleanImageCache();
            }
        }.start();
	}
}
