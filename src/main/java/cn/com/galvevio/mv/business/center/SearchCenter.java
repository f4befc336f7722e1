/*
 * Starts asynchronous music and singer searches and merges pages of singer results. Both search
 * methods build a GET HttpSetting that expects JSON, attach the caller's callback, and run an
 * HttpAsyncTask with an adapter for the result type. Results reach the caller only through that
 * callback.
 */
package cn.com.galvevio.mv.business.center;

import android.content.Context;

import cn.com.galvevio.mv.bean.SingerInfo;
import cn.com.galvevio.mv.business.adapter.MvChannelListUIDataAdapter;
import cn.com.galvevio.mv.business.adapter.SearchSingerUIDataAdapter;
import cn.com.galvevio.mv.net.HttpAsyncTask;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpSetting;

import java.util.List;

public class SearchCenter {

    public static void searchMusic(Context context, String url, HttpRequestCallback callback) {
        MvChannelListUIDataAdapter adapter = new MvChannelListUIDataAdapter();
        HttpSetting setting = new HttpSetting();

        setting.setUrl(url);
        setting.setMethod(HttpSetting.HttpMethod.GET);
        setting.setFormat(HttpSetting.HttpFormat.JSON);
        setting.setCallback(callback);
        setting.setLinkDirectly(true);

        // execute() returns at once, and the response is handed to the callback after the adapter
        // has processed it.
        new HttpAsyncTask(context, setting, adapter).execute();
    }
    
    public static void searchSinger(Context context, String url, HttpRequestCallback callback) {
    	// This method differs from searchMusic only in the adapter that interprets the response.
    	SearchSingerUIDataAdapter adapter = new SearchSingerUIDataAdapter();
        HttpSetting setting = new HttpSetting();
        
        setting.setUrl(url);
        setting.setMethod(HttpSetting.HttpMethod.GET);
        setting.setFormat(HttpSetting.HttpFormat.JSON);
        setting.setCallback(callback);
        setting.setLinkDirectly(true);
        
        new HttpAsyncTask(context, setting, adapter).execute();
    }
    
    /**
     * Adds every element of newSingerList to singerList in order and returns that same list
     * object, so the first argument is changed. Duplicates are kept, and a null newSingerList
     * throws NullPointerException in the for-each loop.
     */
    public static List<SingerInfo> appendSingersToLists(List<SingerInfo> singerList,
            List<SingerInfo> newSingerList) {
        for (SingerInfo singerInfo: newSingerList) {
            singerList.add(singerInfo);
        }

        return singerList;
    }

}
