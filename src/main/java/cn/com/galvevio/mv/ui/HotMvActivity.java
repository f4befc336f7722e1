/*
 * Shows a ranked MV list for one category chosen from a drop-down type list, and opens the tapped
 * item's video URL in a player. The index in positionSelected drives both the label and the fetch.
 * Indices 0 to 2 request an area ranking by an encoded title. Higher indices request one shared
 * map of lists and take the entry keyed by hotTypes at that index. Each fetch path handles data
 * returned by the call itself and data delivered later through a callback; the callback dismisses
 * the loading dialog, refreshes the adapter and may cache the response.
 */
package cn.com.galvevio.mv.ui;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.adapter.HotTypeAdapter;
import cn.com.galvevio.mv.adapter.MvInfoListAdapter;
import cn.com.galvevio.mv.bean.ChannelInfo;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.MusicCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.util.MVUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotMvActivity extends Activity {
    private ListView hotList;
    private Button backBtn;
    private Button settingBtn;
    private TextView titleView;
    private TextView typeTitle;
    private Button typeBtn;
    private ImageView arrView;
    private ListView typeList;
    private RelativeLayout typeLayout;
    /**
     * True while the type picker is hidden; only updateTypeLayout flips it, so every toggle must
     * go through that method to keep the arrow and visibility in step.
     */
    private boolean isShrnked = true;
    /**
     * Display labels and the map keys in hotTypes are read with the same index, so entry i of the
     * label resource and of hotTypes must describe the same category.
     */
    private String[] typeLabelArray;
    private String[] hotTypes;
    /**
     * Starts at 0, so the first load in onCreate asks for the first area ranking.
     */
    private int positionSelected = 0;
    /**
     * Stays null until data arrives. The item click handler indexes it by list position, so it
     * must hold the list the adapter is showing.
     */
    private List<MvItem> mvList;
    private MvInfoListAdapter  adapter;
    private static final int LOADDING_DIALOG_INDEX = 10;
    /**
     * Created by onCreateDialog on the first showDialog call and null before that, which is why
     * each dismiss is null-checked.
     */
    private ProgressDialog proDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot_layout);
       
        backBtn = (Button) findViewById(R.id.app_return_btn);
        settingBtn = (Button) findViewById(R.id.app_setting_btn);
        titleView = (TextView) findViewById(R.id.app_title);
        typeLayout = (RelativeLayout) findViewById(R.id.hot_type_layout);
        typeBtn = (Button) findViewById(R.id.hot_type_btn);
        arrView = (ImageView) findViewById(R.id.hot_arr_img);
        typeList = (ListView) findViewById(R.id.hot_type_list);
        hotList = (ListView) findViewById(R.id.hot_list);
        typeTitle = (TextView) findViewById(R.id.hot_type_title);
        
        settingBtn.setVisibility(View.INVISIBLE);
        titleView.setText(getString(R.string.hot_title));
        backBtn.setVisibility(View.GONE);
        typeBtn.setOnClickListener(clickListener);
        
        // initTypeList must run first because it creates the adapter that the fetch's
        // updateListView writes into.
        initTypeList();
        getHotListDataFromOtherThreeChannels();
        
        MVUtils.writeLog(getApplicationContext(), "hot_mv_page");
    }

    
    private void initTypeList() {
        // From index 3 on, these strings are the keys looked up in the channel map by
        // updateListView(Map); for example, index 4 selects the list under "BET".
        hotTypes = new String[]{"Huayu","Oumei","Rihan","MTV","BET","Japan","Korea","England","Billboard","iTunes","Yahoo","Youtube"};
        typeLabelArray = getResources().getStringArray(R.array.hot_type_array);
        // The label for index 0 matches the default positionSelected.
        typeTitle.setText(typeLabelArray[0] + " ");
        HotTypeAdapter typeAdapter = new HotTypeAdapter(this, typeLabelArray);
        // A cache color hint of 0 (transparent) keeps the layout background visible behind the
        // list while it scrolls.
        typeList.setCacheColorHint(0);
        typeList.setAdapter(typeAdapter);
        
        // The list starts empty and is filled only through updateListView.
        adapter = new MvInfoListAdapter(this, new ArrayList<MvItem>());
        hotList.setCacheColorHint(0);
        hotList.setAdapter(adapter);
        hotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				if (mvList != null) {
					try{
						MvItem item = mvList.get(position);  
						String vidoUrl = item.ipadUrl;
						MVUtils.openVideoPlayer(HotMvActivity.this, vidoUrl);
					}
					catch (Exception e) {
					    Log.e("error", "HotMvActivity: open video error");
                    }
				}
			}
        });
       
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.hot_type_btn:
                    updateTypeLayout();
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Public entry for choosing a new category. It records the index before fetching, because both
     * fetch paths read positionSelected. It calls updateTypeLayout to close the picker, since a
     * choice is made while the picker is open.
     */
    public void refreshListData(int position) {
        showDialog(LOADDING_DIALOG_INDEX);
        positionSelected = position;
        typeTitle.setText(typeLabelArray[positionSelected] + " ");
        updateTypeLayout();
        // Example: position 1 goes to the area ranking with the second title, while position 3 or
        // higher uses the shared channel map.
        if (position > 2) {
            getHotChannelListData();
        }
        else {
            getHotListDataFromOtherThreeChannels();
        }
    }
    
    private void getHotListDataFromOtherThreeChannels() {
        showDialog(LOADDING_DIALOG_INDEX);
        // Indices 0 to 2 each pick one area title, and the first title doubles as the default.
        String channelTitle = "华语";
        if (positionSelected == 0) {
            channelTitle = "华语";
        }
        else if (positionSelected == 1) {
            channelTitle = "欧美";
        }
        else if (positionSelected == 2) {
            channelTitle = "日韩";
        }
        try {
            // The title is percent-encoded as GBK bytes, and the full URL is also the cache key
            // used in the callback.
            final String url = "http://mv.video.galvevio.com.cn/api/music/get_rank?type=area&title=" + URLEncoder.encode(channelTitle, "GBK");
            
            HttpRequestCallback callback = new HttpRequestCallback() {
                @Override
                public void onDataReturned(UIData uiData) {
                    // Dismissed before the null checks so that the dialog closes even when no data
                    // came back.
                    if (proDialog != null) {
                        proDialog.dismiss();
                    }
                    if(uiData == null || uiData.getDataSet() == null){
                        return;
                    } 
                    ChannelInfo channelInfo = (ChannelInfo)uiData.getDataSet();
                    // An empty list keeps the current rows on screen and is not cached.
                    if (channelInfo.mvList.size() > 0) {
                        mvList = channelInfo.mvList;
                        updateListView(mvList);
                        CacheManager.addUIDataToCache(getApplicationContext(), url, uiData); 
                    }
                }
            };
            
            // A non-null return is shown at once; otherwise the screen waits for the callback.
            ChannelInfo channelInfo = MusicCenter.getHotOtherThreeChannelMvList(this, url, callback);
            if (channelInfo != null) {
                if (proDialog != null) {
                    proDialog.dismiss();
                }
                mvList = channelInfo.mvList;
                updateListView(mvList);
            }
        }
        catch (UnsupportedEncodingException e) {
            // When GBK encoding is not available, no request is sent.
            Log.e("error", "url encode error:" + channelTitle + e.getMessage());
        }
    }
    
    /**
     * Every index from 3 up shares this one request. The response is a map from hotTypes keys to
     * lists, and only the selected key's list is displayed.
     */
    private void getHotChannelListData() {
        HttpRequestCallback callback = new HttpRequestCallback() {
            @Override
            public void onDataReturned(UIData uiData) {
                if (proDialog != null) {
                    proDialog.dismiss();
                }
                if(uiData == null || uiData.getDataSet() == null){
                    return;
                } 
                @SuppressWarnings("unchecked")
                Map<String, List<MvItem>> mvListMap = (Map<String, List<MvItem>>)uiData.getDataSet();
                // An empty map leaves the list unchanged. Unlike the area path, the response is
                // still cached below.
                if (mvListMap.size() > 0) {
                    updateListView(mvListMap);
                }
                CacheManager.addUIDataToCache(getApplicationContext(), "http://video.galvevio.com.cn/533/2012/0302/4.json", uiData);
            }
        };
        Map<String, List<MvItem>> mvListMap = MusicCenter.getHotChannelMvList(this, "http://video.galvevio.com.cn/533/2012/0302/4.json", callback);
        if (mvListMap != null) {
            if (proDialog != null) {
                proDialog.dismiss();
            }
            updateListView(mvListMap);
        }
    }
    
    protected void updateListView(Map<String, List<MvItem>> mvListMap) {
        // A key absent from the map gives a null list here.
        mvList = mvListMap.get(hotTypes[positionSelected]);
        updateListView(mvList);
    }
    
    protected void updateListView(List<MvItem> mvList) {
        adapter.updateMvList(mvList);
        // Ranking lists are always marked as the last page, so the adapter treats them as
        // complete.
        adapter.setLastPageFlag(true);
        adapter.notifyDataSetChanged();
        
    }
    

    protected void updateTypeLayout() {
        if (isShrnked) {
            // Opening shows the down arrow and the picker; closing shows the up arrow and hides
            // the picker.
            arrView.setImageResource(R.drawable.pic_arr_down);
            typeLayout.setVisibility(View.VISIBLE);
            isShrnked = false;
        }
        else {
            arrView.setImageResource(R.drawable.pic_arr_up);
            typeLayout.setVisibility(View.INVISIBLE);
            isShrnked = true;
        }
        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The framework calls this once per dialog id and reuses the result on later
            // showDialog calls, so the same ProgressDialog is shown on each load.
            case LOADDING_DIALOG_INDEX: {
                proDialog = new ProgressDialog(this);
                proDialog.setMessage(getResources().getString(
                        R.string.data_loadding));
                break;
            }
            default:;
        }
        // For any other id this returns whatever proDialog already holds, possibly null.
        return proDialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show, so the text styling from setDialogText is reapplied to the
        // dialog's whole view tree each time.
        View view = dialog.getWindow().getDecorView();
        MVUtils.setDialogText(view);
        super.onPrepareDialog(id, dialog);
    }
    
    /**
     * 主要是监听 back 键，判断是否退出应用
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("keyCode  =   ", "" + keyCode);
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The confirmation is built on the parent activity that hosts this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getParent());
            builder.setTitle(R.string.closs_app_message)
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            })
                    .setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                   HotMvActivity.this.finish();
                                }
                            }).show();
            // Returning true consumes the back press, so the activity only finishes when the
            // positive button is pressed.
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
       super.onPause();
       // The image cache is cleared on a separate thread so that pausing does not wait for it.
       new Thread()
       {
           public void run()
           {       
              CacheManager.cleanImageCache();
           }
       }.start();
    }
}
