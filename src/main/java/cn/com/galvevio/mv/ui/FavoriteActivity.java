/*
 * Shows the Weibo user's favorite music videos as a paged list. Tapping an item plays it, and the
 * title-bar button switches the list into remove mode; removals are sent to the server. onCreate
 * wires the views and calls init, which loads page 1 only when the Weibo account is valid.
 * getFavListUrl builds every list URL from the current page field, so page must be set before it
 * is called. Loading, refreshing and removing each show a managed progress dialog that the
 * matching callback closes. A new-favorites flag kept by FavCenter is cleared on load and triggers
 * a refresh on resume.
 */
package cn.com.galvevio.mv.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.adapter.FavListAdapter;
import cn.com.galvevio.mv.bean.FavItem;
import cn.com.galvevio.mv.bean.FavListData;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.FavCenter;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.util.MVUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FavoriteActivity extends ListDataActivity{

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each id maps to exactly one progress
	 * dialog field.
	 */
	private final static int LOADDING_DIALOG_INDEX = 10;
	private final static int REMOVING_DIALOG_INDEX = 11;
	private final static int REFRESHING_DIALOG_INDEX = 12;
	
	//收藏数据
	private FavListData favData = new FavListData();
	
	//请求页数
	private int page = 1;
	//收藏项目动作
	private ItemActionType itemAction = ItemActionType.TYPE_INFO;
		
	//UI组件
	private Button backBtn;
	/**
	 * The shared title bar's right button, used here to toggle between play and remove modes.
	 */
	private Button switchBtn;
	private ListView listView;
	private TextView titleView;
	private FavListAdapter adapter;
	private ImageView nofavView;
	
	//对话框
	private ProgressDialog loadDialog;
	private ProgressDialog removeDialog;
	private ProgressDialog refreshDialog;
	
	//列表项动作类型
	public enum ItemActionType{
		/**
		 * switchItemAction flips between these two values and passes the current one to
		 * FavListAdapter.
		 */
		TYPE_INFO,
		TYPE_REMOVE
	}
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
        setContentView(R.layout.favorite_layout);
        
        backBtn = (Button)findViewById(R.id.app_return_btn);
        switchBtn = (Button)findViewById(R.id.app_setting_btn);
        titleView = (TextView)findViewById(R.id.app_title);
        listView = (ListView)findViewById(R.id.fav_list_view);
        nofavView = (ImageView)findViewById(R.id.fav_nofav);
        
        titleView.setText(getString(R.string.fav_title));
        backBtn.setVisibility(View.GONE);
        // Back is hidden; the right-hand button toggles item mode through btnClickListener.
        switchBtn.setOnClickListener(btnClickListener);
        
        //监听列表项点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				List<FavItem> favList = favData.getFavList();
				if(favList != null){
					try{
						// The click position indexes favList directly; any failure, such as an
						// out-of-range position, is only logged.
						FavItem item = favList.get(position);
						String vidoUrl = item.mvItem.ipadUrl;
						MVUtils.openVideoPlayer(FavoriteActivity.this, vidoUrl);
					}catch(Exception e){
						Log.e("error" , "HotMvActivity: open video error");
					}
				}
			}
        });
		
        init();
	}
	
	/**
	 * Restarts at page 1 so the first request and later paging begin from the start.
	 */
	private void init(){
		page = 1;
		
		getFavListUrl();
		initData();
		MVUtils.writeLog(getApplicationContext(), "favorite_list_page");
	}
	
	//初始化ListView
	private void initListview(){
		List<FavItem> favList = favData.getFavList();
	    adapter = new FavListAdapter(this, favList, itemAction);
	    // With only one page in total, the adapter is told up front that no more pages exist.
	    if(favData.getTotalPage() == 1){
	    	adapter.setLastPageFlag(true);
	    }
	    listView.setAdapter(adapter);
	}
	
	//获取收藏信息
	private void initData(){
		boolean isWeiboValid = WeiboCenter.isWeiboAccountValid(FavoriteActivity.this);
		// Without a valid Weibo account no request is made and the empty-state image is shown
		// instead.
		if(isWeiboValid == false){
			nofavView.setVisibility(View.VISIBLE);
		}else{
			initFavList();
		}
	}
	
	//获取完整的收藏数据接口
	private String getFavListUrl(){
		// Builds the list query from type, uid, access token and the current page field; with page
		// 3, for example, the URL asks for the third page.
		List<NameValuePair> params = new  ArrayList<NameValuePair>();
		
		String type = "musicvideo";
		try {
			// For this plain ASCII value the encoding leaves the text unchanged; if it fails, the
			// raw value is kept.
			type = URLEncoder.encode(type, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("error" , "addFav error: UnsupportedEncodingException");
		}

		params.add(new BasicNameValuePair("type", type));				
		params.add(new BasicNameValuePair("uid", WeiboCenter.getWeiboUID(getApplicationContext())));
		params.add(new BasicNameValuePair("access_token", WeiboCenter.getAccessToken(getApplicationContext())));
	    params.add(new BasicNameValuePair("page", page+""));
	    
	    return MVUtils.getURLWithParams("http://api.example/load/subscribe.php?s=subscribe&a=show&format=json", params);
	}
	
	private void initFavList(){
		//默认收藏列表已经是最新数据
		FavCenter.setNewFavFlag(getApplicationContext(), false);
		
		// The load callback closes this dialog through loadDialog, which onCreateDialog filled in.
		showDialog(LOADDING_DIALOG_INDEX);
	    
	    String url = getFavListUrl();
		
		HttpRequestCallback loadCallback = new HttpRequestCallback(){
			@Override
			public void onDataReturned(UIData uiData) {
				if(loadDialog != null){
					loadDialog.dismiss();
				}
				
				// A missing result and an empty list both end in the empty-state image; only a
				// non-empty list builds the adapter.
				if(uiData != null && uiData.getDataSet() != null){
					favData = (FavListData)uiData.getDataSet();
					int size = favData.getFavList().size();
					if(size <= 0){
						nofavView.setVisibility(View.VISIBLE);
					}else{
						initListview();
					}
				}else{
					nofavView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		FavCenter.getFavList(getApplicationContext(), url, loadCallback);
	}
	
	//刷新收藏列表
	private void refreshFavList(final boolean cancelDialogFlag){
		//隐藏收藏为空提示
		nofavView.setVisibility(View.GONE);
		// Page is reset to 1 below, so a refresh always replaces the list with the first page.
		showDialog(REFRESHING_DIALOG_INDEX );
		
		//重置请求页数
		page = 1;
		String url = getFavListUrl();
		
		HttpRequestCallback refreshCallback = new HttpRequestCallback(){
			@Override
			public void onDataReturned(UIData uiData) {
				// The dialog is closed only when the caller asks; both callers in this class pass
				// true.
				if(cancelDialogFlag && refreshDialog != null){
					refreshDialog.cancel();
				}
				
				// On success the new-favorites flag is cleared, and the list and empty image swap
				// visibility to match the result size.
				if(uiData != null && uiData.getDataSet() != null){
					//清除收藏更新标记
					FavCenter.setNewFavFlag(getApplicationContext(), false);
					
					//更新数据
					favData = (FavListData)uiData.getDataSet();
					int size = favData.getFavList().size();
					if(size <= 0){
						listView.setVisibility(View.GONE);
						nofavView.setVisibility(View.VISIBLE);
					}else{
						listView.setVisibility(View.VISIBLE);
						nofavView.setVisibility(View.GONE);
						initListview();
					}
				}else{
					//收藏列表为空
					listView.setVisibility(View.GONE);
					nofavView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		FavCenter.refreshFavList(getApplicationContext(), url, refreshCallback);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The activity's managed-dialog mechanism calls this per id; the new dialog is kept in its
		// field so callbacks can close it. An unknown id returns null.
		switch(id){
			case LOADDING_DIALOG_INDEX:
				loadDialog = new ProgressDialog(this);
				loadDialog.setMessage(getResources().getString(R.string.data_loadding));
				dialog = loadDialog;
				break;
				
			case REMOVING_DIALOG_INDEX:
				removeDialog = new ProgressDialog(this);
				removeDialog.setMessage(getResources().getString(R.string.request_treating));
				dialog = removeDialog;
				break;
			case REFRESHING_DIALOG_INDEX:
				refreshDialog = new ProgressDialog(this);
				refreshDialog.setMessage(getResources().getString(R.string.refreshing_treating));
				dialog = refreshDialog;
				break;
		}
		
		return dialog;
	}
	
	private View.OnClickListener btnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch(id){
				case R.id.app_setting_btn:
					switchItemAction();
					break;
			}
		}
		
	};
	
	//切换收藏项目操作状态，浏览和删除
	protected void switchItemAction(){
		if(itemAction == ItemActionType.TYPE_INFO){
			itemAction = ItemActionType.TYPE_REMOVE;
		}else{
			itemAction = ItemActionType.TYPE_INFO;
		}
		
		// The adapter stays null until a non-empty load, so an earlier toggle changes only
		// itemAction, which initListview later hands to the new adapter.
		if(adapter != null){
			adapter.updateItemAction(itemAction);
		}
	}

	protected void onPrepareDialog(int id, Dialog dialog){
		// Runs before each showing of a managed dialog and restyles its text through MVUtils on
		// the window's decor view.
		View view = dialog.getWindow().getDecorView();
		MVUtils.setDialogText(view);
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void getMoreListData() {
		HttpRequestCallback moreCallback = new HttpRequestCallback(){
			@Override
			public void onDataReturned(UIData uiData) {
				// The loading state is cleared first, whatever the result.
				adapter.setLoaddingState(false);
				if(uiData != null && uiData.getDataSet() != null){
					FavListData moreFavData = (FavListData)uiData.getDataSet();
					List<FavItem> moreFavList = moreFavData.getFavList();
					int size = moreFavList.size();

					// An empty page appends nothing but still reaches the last-page check.
					if(size > 0){							
						//追加新数据
						appendMoreFavList(moreFavList);

						//更新列表
						adapter.updateMvList(favData.getFavList());
					}
					
					//判断是否加载到最后一页
					if(page == moreFavData.getTotalPage()){
						// page was incremented before the request, so it equals the page just
						// returned; for example, page 3 of 3 marks the end.
						adapter.setLastPageFlag(true);
					}
				}else{
					// A failed page is asked for again next time.
					page --;
				}
				adapter.notifyDataSetChanged();
			}
		};
		
		// Incremented before the URL is built so getFavListUrl asks for the next page; the failure
		// branch undoes it.
		page ++;
		String url = getFavListUrl();
		
		FavCenter.getMoreFavList(getApplication(), url, moreCallback);
	}

	/**
	 * Adds new items to the end of favData's list in order, so the adapter, updated afterwards,
	 * shows the pages in sequence.
	 */
	protected void appendMoreFavList(List<FavItem> moreFavList) {
		for(int i = 0; i < moreFavList.size(); i ++){
			favData.getFavList().add(moreFavList.get(i));
		}
	}

	//删除收藏项目
	public void removeItem(long favItemId){
		// Removal needs a valid Weibo account; otherwise a toast asks the user to log in.
		boolean isWeiboValid = WeiboCenter.isWeiboAccountValid(getApplicationContext());
		if(isWeiboValid == false){
	    	MVUtils.toast(getApplicationContext(), "执行删除操作前请先使用微博账号登录");
		}else{
			showDialog(REMOVING_DIALOG_INDEX);
			
			String type = "musicvideo";
			try {
				type = URLEncoder.encode(type, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("error" , "addFav error: UnsupportedEncodingException");
			}
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("type", type));
			params.add(new BasicNameValuePair("uid", WeiboCenter.getWeiboUID(getApplicationContext())));
			params.add(new BasicNameValuePair("access_token", WeiboCenter.getAccessToken(getApplicationContext())));
			// Uses the same type, uid and token as the list request plus the favorite's id, sent
			// as a parameter list through FavCenter.removeFav.
			params.add(new BasicNameValuePair("id", favItemId + ""));
			
			HttpRequestCallback callback = new HttpRequestCallback(){
				@Override
				public void onDataReturned(UIData uiData) {
					if(removeDialog != null){
						removeDialog.cancel();
					}
					
					if(uiData != null && uiData.getDataSet() != null){
						// Status code 0 counts as success and triggers a full refresh from page 1;
						// any other code shows a failure toast. A null result only closes the
						// dialog.
						if(uiData.getStatusCode() == 0){
							refreshFavList(true);
						}else{
							MVUtils.toast(getApplicationContext(), "操作失败，请稍候再试");
						}
					}
				}
			};
			
			FavCenter.removeFav(getApplicationContext(), params, callback);
		}
	}
	
	protected void onResume(){
		super.onResume();
		
		// Refreshes on return only when the account is valid and FavCenter reports new favorites
		// since the last load.
		if(WeiboCenter.isWeiboAccountValid(FavoriteActivity.this)){
			if(FavCenter.hasNewFavFlag(getApplicationContext())){
				refreshFavList(true);
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks for confirmation in a dialog built on the parent activity and finishes
			// only on OK; the key event is consumed either way.
			new AlertDialog.Builder(this.getParent())
			.setTitle(R.string.closs_app_message)
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					FavoriteActivity.this.finish();
				}
			}).show();
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}	
		
		return handled;
	}
	
	//离开页面时清除图片缓存
	protected void onPause(){
		super.onPause();
		// The image cache is cleared on a new thread each time the screen is paused.
		new Thread(){
			public void run(){
				CacheManager.cleanImageCache();
			}
		}.start();
	}
}
