/*
 * Starts HTTP requests for follow (subscription) actions, all in JSON format with linkDirectly
 * true. addFav and removeFav POST the caller's name-value pairs to fixed endpoints, and both parse
 * the reply with FavAddUIDataAdapter. The three list methods send the same GET to a URL the caller
 * supplies, parse it with FavListUIDataAdapter, and differ only in the callback they pass. No
 * method reads a cache, so every call goes to the network and results come back only through the
 * callback. setNewFavFlag writes a boolean preference that hasNewFavFlag reads back under the same
 * key.
 */
package cn.com.galvevio.mv.business.center;

import android.content.Context;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.FavListData;
import cn.com.galvevio.mv.business.adapter.FavAddUIDataAdapter;
import cn.com.galvevio.mv.business.adapter.FavListUIDataAdapter;
import cn.com.galvevio.mv.db.SharedPreferenceData;
import cn.com.galvevio.mv.net.HttpAsyncTask;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpSetting;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 
 * 关注相关的操作逻辑类
 *
 */
public class FavCenter {

    public static void addFav(Context context, List<NameValuePair> nvps, 
            HttpRequestCallback httpRequestCallback) {
        // The query parameter a=add selects the action; removeFav uses the same endpoint with
        // a=cancel.
        String addFavUrl = "http://data.mvapp.example/load/subscribe.php?s=subscribe&a=add&format=json";
        FavAddUIDataAdapter favAddUIDataAdapter = new FavAddUIDataAdapter();
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl(addFavUrl);
        httpSetting.setMethod(HttpSetting.HttpMethod.POST);
        httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
        // nvps is sent as the POST parameters as given; this class neither checks nor adds to it.
        httpSetting.setParams(nvps);
        httpSetting.setCallback(httpRequestCallback);
        httpSetting.setLinkDirectly(true);

        // The response is parsed by FavAddUIDataAdapter and then given to httpRequestCallback.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting, favAddUIDataAdapter);

        httpAsyncTask.execute();
    }
    
    public static void removeFav(Context context, List<NameValuePair> nvps, 
            HttpRequestCallback httpRequestCallback) {
        String removeFavUrl = "http://data.mvapp.example/load/subscribe.php?s=subscribe&a=cancel&format=json";
        FavAddUIDataAdapter favAddUIDataAdapter = new FavAddUIDataAdapter();
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl(removeFavUrl);
        httpSetting.setMethod(HttpSetting.HttpMethod.POST);
        httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
        httpSetting.setParams(nvps);
        httpSetting.setCallback(httpRequestCallback);
        httpSetting.setLinkDirectly(true);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting, favAddUIDataAdapter);

        httpAsyncTask.execute();
    }
    
    /**
     * Always returns null even though the return type is FavListData; the list reaches the caller
     * only through httpRequestCallback.
     */
    public static FavListData getFavList(Context context, String favListUrl, 
            HttpRequestCallback httpRequestCallback) {
        FavListUIDataAdapter favListUIDataAdapter = new FavListUIDataAdapter();
            HttpSetting httpSetting = new HttpSetting();
            httpSetting.setUrl(favListUrl);
            httpSetting.setMethod(HttpSetting.HttpMethod.GET);
            httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
            httpSetting.setCallback(httpRequestCallback);
            httpSetting.setLinkDirectly(true);
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting, favListUIDataAdapter);
            httpAsyncTask.execute();
            return null;
    }
    
    /**
     * Builds exactly the same request as getFavList, with no cache to skip.
     */
    public static void refreshFavList(Context context, String favListUrl,
            HttpRequestCallback httpRequestCallback) {
        FavListUIDataAdapter favListUIDataAdapter = new FavListUIDataAdapter();
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl(favListUrl);
        httpSetting.setMethod(HttpSetting.HttpMethod.GET);
        httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
        httpSetting.setCallback(httpRequestCallback);
        httpSetting.setLinkDirectly(true);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting,
                favListUIDataAdapter);
        httpAsyncTask.execute();
    }
    
    /**
     * Paging is carried entirely by favListUrl; the next-page results go to moreCallback. The
     * caller merges them with the list it already has.
     */
    public static void getMoreFavList(Context context, String favListUrl,
            HttpRequestCallback moreCallback) {
        FavListUIDataAdapter uiDataAdapter = new FavListUIDataAdapter();
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl(favListUrl);
        httpSetting.setMethod(HttpSetting.HttpMethod.GET);
        httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
        httpSetting.setCallback(moreCallback);
        httpSetting.setLinkDirectly(true);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting, uiDataAdapter);
        httpAsyncTask.execute();
    }
    
    public static void setNewFavFlag(Context context, boolean hasNewFav) {
        // Uses the same preference key that hasNewFavFlag reads.
        SharedPreferenceData.writeBooleanSp(context, R.string.key_fav_add_flag, hasNewFav);
    }
    
    public static boolean hasNewFavFlag(Context context) {
        return SharedPreferenceData.getBooleanSp(context, R.string.key_fav_add_flag);
    }
    
}
