/*
 * Supplies the home page recommendation list and the focus list. Each get method looks in
 * CacheManager using the URL and an adapter. It returns the cached list on a hit; otherwise it
 * starts an asynchronous GET with the same adapter and returns null. Each refresh method skips the
 * cache, always sends the request, and returns nothing. Recommendations use
 * RecommendListUIDataAdapter and the focus list uses MvListUIDataAdapter. Each get/refresh pair
 * shares one adapter type, so cached and fresh data have the same form.
 */
package cn.com.galvevio.mv.business.center;

import android.content.Context;

import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.adapter.MvListUIDataAdapter;
import cn.com.galvevio.mv.business.adapter.RecommendListUIDataAdapter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.net.HttpAsyncTask;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpSetting;

import java.util.List;

/**
 * 此类为推荐抽象逻辑类，为首页推荐提供逻辑操作
 *
 */
public class RecommendCenter {
    /**
     * 获取MV推荐列表
     * @param context
     * @param listUrl
     * @param httpRequestCallback
     * @return
     */
    public static List<MvItem> getMvRecommendList(Context context, String listUrl ,
            HttpRequestCallback httpRequestCallback){
        RecommendListUIDataAdapter recommendListUIDataAdapter = new RecommendListUIDataAdapter();
        
        UIData uiData = CacheManager.getCachedData(context, listUrl, recommendListUIDataAdapter);
        
        if(null != uiData){
            // The unchecked cast assumes the adapter's data set is a List of MvItem.
            List<MvItem> mvList = (List<MvItem>) uiData.getDataSet();
            return mvList;
        } else {
            HttpSetting httpSetting = new HttpSetting();
            httpSetting.setUrl(listUrl);
            httpSetting.setMethod(HttpSetting.HttpMethod.GET);
            httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
            httpSetting.setCallback(httpRequestCallback);
            httpSetting.setLinkDirectly(true);

            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting, 
                    recommendListUIDataAdapter);
            
            httpAsyncTask.execute();
        }
        
        // Null means a cache miss; the list will arrive through httpRequestCallback once the
        // request completes.
        return null;
    }
    
    /**
     * 刷新MV推荐列表
     * @param context
     * @param listUrl
     * @param httpRequestCallback
     */
    public static void refreshMvRecommendList(Context context, String listUrl,
            HttpRequestCallback httpRequestCallback){
        // Uses the same adapter as getMvRecommendList so the response is parsed the same way. It
        // only skips the cache lookup.
        RecommendListUIDataAdapter recommendListUIDataAdapter = new RecommendListUIDataAdapter();
        
            HttpSetting httpSetting = new HttpSetting();
            httpSetting.setUrl(listUrl);
            httpSetting.setMethod(HttpSetting.HttpMethod.GET);
            httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
            httpSetting.setCallback(httpRequestCallback);
            httpSetting.setLinkDirectly(true);

            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting, 
                    recommendListUIDataAdapter);
            
            httpAsyncTask.execute();
        
    }
    
    public static List<MvItem> getMvFocusList(Context context, String focusUrl,
            HttpRequestCallback httpRequestCallback) {
        MvListUIDataAdapter mvListUIDataAdapter = new MvListUIDataAdapter();
        // listUrl and focusUrl are separate cache keys, so the two lists never overwrite each
        // other in the cache.
        UIData uiData = CacheManager.getCachedData(context, focusUrl, mvListUIDataAdapter);

        if (null != uiData) {
            List<MvItem> mvList = (List<MvItem>) uiData.getDataSet();
            return mvList;
        } else {
            HttpSetting httpSetting = new HttpSetting();
            httpSetting.setUrl(focusUrl);
            httpSetting.setMethod(HttpSetting.HttpMethod.GET);
            httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
            httpSetting.setCallback(httpRequestCallback);
            httpSetting.setLinkDirectly(true);

            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting, mvListUIDataAdapter);

            httpAsyncTask.execute();
        }
        // Returns null on a miss, just as getMvRecommendList does.
        return null;
    }
    
    public static void refreshMvFocusList(Context context, String focusUrl,
            HttpRequestCallback httpRequestCallback) {
        // Never reads the cache; the result comes only through httpRequestCallback.
        MvListUIDataAdapter mvListUIDataAdapter = new MvListUIDataAdapter();
            HttpSetting httpSetting = new HttpSetting();
            httpSetting.setUrl(focusUrl);
            httpSetting.setMethod(HttpSetting.HttpMethod.GET);
            httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
            httpSetting.setCallback(httpRequestCallback);
            httpSetting.setLinkDirectly(true);

            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting, mvListUIDataAdapter);

            httpAsyncTask.execute();
    }
}
