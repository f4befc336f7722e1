/*
 * Shows a paged MV list filtered by an area button group and a type button group, and opens a
 * tapped item's video URL in a player. Each button stores a path code and calls loadMvList, which
 * restarts at page 1 and replaces the list. getMoreListData fetches the next page and appends it.
 * pageIndex and totalPage come from each response and set the adapter's last-page flag. mvList is
 * shared by the adapter and the click handler, so it is reassigned together with every adapter
 * update.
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
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.adapter.MvInfoListAdapter;
import cn.com.galvevio.mv.bean.ChannelInfo;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.MusicCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.util.MVUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends ListDataActivity {
    private ListView listView;
    private Button areaHYBtn;
    private Button areaOMBtn;
    private Button areaRHBtn;
    private Button areaQTBtn;
    private Button typeFBtn;
    private Button typeMBtn;
    private Button typeGBtn;
    private Button backBtn;
    private Button settingBtn;
    private TextView titleView;
    private MvInfoListAdapter adapter;
    /**
     * Both stay null until a button in their group is tapped, and getTargetUrl leaves a null one
     * out of the path. No code shown clears them once they are set, so the two filters combine.
     */
    private String areaSelected;
    private String typeSelected;

    private List<MvItem> mvList;
    /**
     * Holds the page to request. It is reset to 1 by loadMvList, raised by getMoreListData, and
     * then overwritten with the page number each response reports.
     */
    private int pageIndex = 1;
    private int totalPage = 1;
    private static final int LOADDING_DIALOG_INDEX = 10;
    private ProgressDialog proDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_layout);
        backBtn = (Button) findViewById(R.id.app_return_btn);
        settingBtn = (Button) findViewById(R.id.app_setting_btn);
        titleView = (TextView) findViewById(R.id.app_title);
        areaHYBtn = (Button) findViewById(R.id.music_area_huayu);
        areaOMBtn = (Button) findViewById(R.id.music_area_oumei);
        areaRHBtn = (Button) findViewById(R.id.music_area_rihan);
        areaQTBtn = (Button) findViewById(R.id.music_area_qita);
        typeMBtn = (Button) findViewById(R.id.music_type_m);
        typeFBtn = (Button) findViewById(R.id.music_type_f);
        typeGBtn = (Button) findViewById(R.id.music_type_g);
        listView = (ListView) findViewById(R.id.music_list);

        // initView must run first, since loadMvList reads the adapter and list view that it
        // creates.
        initView();
        loadMvList();

        MVUtils.writeLog(getApplicationContext(), "music_page");
    }

    private void initView() {
        settingBtn.setVisibility(View.INVISIBLE);
        titleView.setText(getResources().getString(R.string.channel_title));
        // This empty list is handed to the adapter, so both start with the same list.
        mvList = new ArrayList<MvItem>();
        adapter = new MvInfoListAdapter(this, mvList);

        listView.setCacheColorHint(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                    int position, long id) {
                // The position is the adapter row, which indexes mvList correctly only while
                // mvList is the adapter's current list.
                if (mvList != null) {
                    try{
                        MvItem item = mvList.get(position);
                        String vidoUrl = item.ipadUrl;
                        MVUtils.openVideoPlayer(MusicActivity.this, vidoUrl);
                    } catch (Exception e) {
                        // Any failure, such as a stale position or a player error, is logged and
                        // the tap is ignored.
                        Log.e("error", "MusicActivity: open video error");
                    }
                }
            }
        });
        
        backBtn.setVisibility(View.GONE);
        areaHYBtn.setOnClickListener(clickListener);
        areaOMBtn.setOnClickListener(clickListener);
        areaRHBtn.setOnClickListener(clickListener);
        areaQTBtn.setOnClickListener(clickListener);
        typeFBtn.setOnClickListener(clickListener);
        typeMBtn.setOnClickListener(clickListener);
        typeGBtn.setOnClickListener(clickListener);

    }

    /**
     * Within each group only one button is highlighted. The reset method restores the whole
     * group's normal backgrounds before the tapped one is marked. The right-end buttons use their
     * own right-edge drawables.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.music_area_huayu: {
                    resetAreaUI();
                    areaHYBtn
                            .setBackgroundResource(R.drawable.btn_channel_middle_selected);
                    // The code becomes a path segment in getTargetUrl.
                    areaSelected = "ar_cn";
                    loadMvList();
                    break;
                }
                case R.id.music_area_oumei: {
                    resetAreaUI();
                    areaOMBtn
                            .setBackgroundResource(R.drawable.btn_channel_middle_selected);
                    areaSelected = "ar_eu";
                    loadMvList();
                    break;
                }
                case R.id.music_area_rihan: {
                    resetAreaUI();
                    areaRHBtn
                            .setBackgroundResource(R.drawable.btn_channel_middle_selected);
                    areaSelected = "ar_jk";
                    loadMvList();
                    break;
                }
                case R.id.music_area_qita: {
                    resetAreaUI();
                    areaQTBtn
                            .setBackgroundResource(R.drawable.btn_channel_right_selected2);
                    areaSelected = "ar_other";
                    loadMvList();
                    break;
                }
                case R.id.music_type_m: {
                    resetTypeUI();
                    typeMBtn
                            .setBackgroundResource(R.drawable.btn_channel_middle_selected);
                    typeSelected = "ty_M";
                    loadMvList();
                    break;
                }
                case R.id.music_type_f: {
                    resetTypeUI();
                    typeFBtn
                            .setBackgroundResource(R.drawable.btn_channel_middle_selected);
                    typeSelected = "ty_F";
                    loadMvList();
                    break;
                }
                case R.id.music_type_g: {
                    resetTypeUI();
                    typeGBtn
                            .setBackgroundResource(R.drawable.btn_channel_right_selected);
                    typeSelected = "ty_G";
                    loadMvList();
                    break;
                }
                case R.id.app_return_btn:
                    finish(); break;
                default:
                    break;
            }
        }
    };

    private void resetAreaUI() {
        areaHYBtn.setBackgroundResource(R.drawable.btn_channel_middle_bg);
        areaOMBtn.setBackgroundResource(R.drawable.btn_channel_middle_bg);
        areaRHBtn.setBackgroundResource(R.drawable.btn_channel_middle_bg);
        areaQTBtn.setBackgroundResource(R.drawable.btn_channel_right_bg2);
    }

    private void resetTypeUI() {
        typeFBtn.setBackgroundResource(R.drawable.btn_channel_middle_bg);
        typeMBtn.setBackgroundResource(R.drawable.btn_channel_middle_bg);
        typeGBtn.setBackgroundResource(R.drawable.btn_channel_right_bg);
    }

    /**
     * Starts a fresh query for the current filters. The loading dialog is shown first, and it is
     * closed by whichever path delivers data.
     */
    private void loadMvList() {
        showDialog(LOADDING_DIALOG_INDEX);
        // Reset before the URL is built, so a new filter always asks for page 1 and does not
        // continue the old paging.
        pageIndex = 1;
        // Kept final so the callback can use the same URL as its cache key.
        final String channelUrl = getTargetUrl();
        Log.i("info", "channelUrl=" + channelUrl);
        HttpRequestCallback callback = new HttpRequestCallback() {
            @Override
            public void onDataReturned(UIData uiData) {
                if (uiData != null && uiData.getDataSet() != null) {
                    ChannelInfo channelInfo = (ChannelInfo) uiData.getDataSet();
                    updateUI(channelInfo);
                    // updateUI has just copied the response's page number into pageIndex, so only
                    // a response that reports page 1 is cached under this URL.
                    if(pageIndex==1){
                        CacheManager.addUIDataToCache(
                            getApplicationContext(), channelUrl, uiData); 
                    }
                }
                else {
                    // With no data, a new empty adapter replaces the old one so the previous
                    // filter's rows disappear.
                    adapter = new MvInfoListAdapter(MusicActivity.this,
                            new ArrayList<MvItem>());
                    listView.setAdapter(adapter);
                }
                if (proDialog != null) {
                    proDialog.dismiss();
                }
            }
        };
        
        // A non-null return is displayed right away; otherwise the list fills when the callback
        // runs.
        ChannelInfo cacheInfo = MusicCenter.getChannelMvList(this, channelUrl, callback);
        if(cacheInfo!=null){
            if (proDialog != null) {
                proDialog.dismiss();
            }
            updateUI(cacheInfo);
        }
    }

    protected void updateUI(ChannelInfo channelInfo) {
        updatePageInfo(channelInfo);
        // Replaces, rather than appends. The click handler reads mvList, so it must stay the list
        // the adapter shows. It is a copy, so that "more" leaves the cached page as served.
        mvList = new ArrayList<MvItem>(channelInfo.mvList);
        adapter.updateMvList(mvList);
        adapter.notifyDataSetChanged();
    }

    private void updatePageInfo(ChannelInfo channelInfo) {
        // Example: curPage 3 of totalPage 3 sets the last-page flag, while 2 of 3 clears it.
        pageIndex = channelInfo.curPage;
        totalPage = channelInfo.totalPage;
        if (pageIndex == totalPage) {
            // set last page;
            adapter.setLastPageFlag(true);
        }
        else {
            adapter.setLastPageFlag(false);
        }
    }

    /**
     * Appends the area segment, then the type segment, then the page to the base path. Example:
     * area ar_eu, no type, page 2 gives the base followed by /ar_eu?page=2. With neither filter
     * set, only ?page= is added.
     */
    private String getTargetUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("http://mv.video.galvevio.com.cn/api/music");
        if (areaSelected != null) {
            buffer.append("/").append(areaSelected);
        }
        if (typeSelected != null) {
            buffer.append("/").append(typeSelected);
        }
        buffer.append("?").append("page=").append(pageIndex);
        return buffer.toString();
    }

    @Override
    public void getMoreListData() {
        // Incremented before the URL is built, so the request names the next page.
        pageIndex++;
        final String channelUrl = getTargetUrl();
        Log.i("more", "channelUrl=" + channelUrl);
        // No loading dialog is shown for extra pages; only the adapter changes.
        HttpRequestCallback callback = new HttpRequestCallback() {
            @Override
            public void onDataReturned(UIData uiData) {
                if (uiData != null && uiData.getDataSet() != null) {
                    ChannelInfo channelInfo = (ChannelInfo) uiData.getDataSet();
                    updatePageInfo(channelInfo);
                    // The combined list becomes mvList, so the click handler indexes the same rows
                    // the adapter shows.
                    mvList = MusicCenter.appendListToList(mvList,
                            channelInfo.mvList);
                    adapter.updateMvList(mvList);
                    adapter.notifyDataSetChanged();
                }
                else {
                    // On failure the adapter is still notified, and the page count is stepped back
                    // so the next call requests the same page again.
                    adapter.notifyDataSetChanged();
                    pageIndex--;
                }
            }
        };
        // The call's return value is not read here, so extra pages come only through the callback.
        MusicCenter.getChannelMvList(this, channelUrl, callback);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case LOADDING_DIALOG_INDEX: {
                // Created once for this id, then reused by every later
                // showDialog(LOADDING_DIALOG_INDEX) call.
                proDialog = new ProgressDialog(this);
                proDialog.setMessage(getResources().getString(
                        R.string.data_loadding));
                break;
            }
            default:
                ;
        }
        // Any other id gets the current proDialog, which may still be null.
        return proDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each show, so the dialog's views are restyled on every load.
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
            // The confirmation is attached to the hosting parent activity.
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
                                    MusicActivity.this.finish();
                                }
                            }).show();
            // Consuming the key stops the default back handling; finish happens only from the
            // positive button.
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
       // Clearing the image cache off the UI thread keeps onPause from blocking on it.
       new Thread()
       {
           public void run()
           {       
              CacheManager.cleanImageCache();
           }
       }.start();
    }
}
