/*
 * Fetches MV data by URL. Each getter first asks CacheManager for UIData, using the URL as the key
 * and the adapter that parses that kind of response. On a hit it returns the adapter's data set
 * cast to the declared type. On a miss it starts an asynchronous GET with that same adapter and
 * returns null, so fresh data reaches the caller only through the callback.
 * refreshHotChannelMvList skips the cache and always requests. appendListToList merges a new page
 * into an existing list in place.
 */
package cn.com.galvevio.mv.business.center;

import android.content.Context;

import cn.com.galvevio.mv.bean.ChannelInfo;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.bean.SingerInfo;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.adapter.MvChannelListUIDataAdapter;
import cn.com.galvevio.mv.business.adapter.MvHotChannelListUIDataAdapter;
import cn.com.galvevio.mv.business.adapter.MvHotOtherThreeUIDataAdapter;
import cn.com.galvevio.mv.business.adapter.SingerInfoUIDataAdapter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.net.HttpAsyncTask;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpSetting;

import java.util.List;
import java.util.Map;

/**
 * 此类为音乐中心，提供MV，音乐，MTV等音乐相关的功能
 *
 */
public class MusicCenter {
	/**
	 * 获取热门频道歌曲
	 * @param context
	 * @param url
	 * @return
	 */
	public static Map<String, List<MvItem>> getHotChannelMvList(Context context,
			String url, HttpRequestCallback httpRequestCallback) {

		MvHotChannelListUIDataAdapter mvHotChannelListUIDataAdapter = new MvHotChannelListUIDataAdapter();
		
		// The cast below assumes the cached data set is the map this adapter builds, so the cache
		// lookup and the request must use the same adapter type.
		UIData uiData = CacheManager.getCachedData(context, url, mvHotChannelListUIDataAdapter);

		if (null != uiData) {
			@SuppressWarnings("unchecked")
			Map<String, List<MvItem>> mvItemMap = (Map<String, List<MvItem>>) uiData.getDataSet();
			return mvItemMap;
		} else {
			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setUrl(url);
			httpSetting.setMethod(HttpSetting.HttpMethod.GET);
			httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
			httpSetting.setCallback(httpRequestCallback);
			httpSetting.setLinkDirectly(true);

			HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting,
					mvHotChannelListUIDataAdapter);

			httpAsyncTask.execute();
		}
		
		// Returns null on every cache miss. A request is started even when httpRequestCallback is
		// null, unlike getChannelMvList.
		return null;
	}
	
	/**
	 * Never reads the cache and always returns null; the fresh map comes only through the
	 * callback.
	 */
	public static Map<String, List<MvItem>> refreshHotChannelMvList(Context context,
	        String url, HttpRequestCallback httpRequestCallback) {
	    MvHotChannelListUIDataAdapter mvHotChannelListUIDataAdapter = new MvHotChannelListUIDataAdapter();
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl(url);
        httpSetting.setMethod(HttpSetting.HttpMethod.GET);
        httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
        httpSetting.setCallback(httpRequestCallback);
        httpSetting.setLinkDirectly(true);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting,
                mvHotChannelListUIDataAdapter);
        
        httpAsyncTask.execute();  
        return null;
	}
	/**
	 *获取歌手传记MV列表
	 * @param context
	 * @param singerUrl
	 * @param httpRequestCallback
	 * @return
	 */
	public static SingerInfo getSingerInfo(Context context, String singerUrl,
	        HttpRequestCallback httpRequestCallback) {
	    SingerInfoUIDataAdapter uiDataAdapter = new SingerInfoUIDataAdapter();
	    // singerUrl serves as both the cache key and the request URL, so it must be a full URL.
	    UIData uiData = CacheManager.getCachedData(context, singerUrl, uiDataAdapter);
	    // The cached data set is cast to SingerInfo, which is the type this adapter is expected to
	    // produce.
	    if(null != uiData) {
	        SingerInfo info = (SingerInfo) uiData.getDataSet();
	        return info;
	    } else {
	        HttpSetting httpSetting = new HttpSetting();
	        httpSetting.setUrl(singerUrl);
	        httpSetting.setMethod(HttpSetting.HttpMethod.GET);
	        httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
	        httpSetting.setCallback(httpRequestCallback);
	        httpSetting.setLinkDirectly(true);
	        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting, uiDataAdapter);
	        httpAsyncTask.execute();
	        return null;
	    }
	}
	
	/**
	 * 获取频道MV列表
	 * @param context
	 * @param channelUrl
	 * @return
	 */
	public static ChannelInfo getChannelMvList(Context context, String channelUrl,
			HttpRequestCallback httpRequestCallback) {

		MvChannelListUIDataAdapter mvChannelListUIDataAdapter = new MvChannelListUIDataAdapter();

		UIData uiData = CacheManager.getCachedData(context, channelUrl, mvChannelListUIDataAdapter);

		if (null != uiData) {
			ChannelInfo channelInfo = (ChannelInfo) uiData.getDataSet();
			return channelInfo;
		} else {
			// This is the only getter here that sends no request when the callback is null. A null
			// callback therefore makes the call a cache-only probe.
			if(null != httpRequestCallback) {
		        HttpSetting httpSetting = new HttpSetting();
		        httpSetting.setUrl(channelUrl);
		        httpSetting.setMethod(HttpSetting.HttpMethod.GET);
		        httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
		        httpSetting.setCallback(httpRequestCallback);
		        httpSetting.setLinkDirectly(true);

		        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting,
		                mvChannelListUIDataAdapter);
		        
		        httpAsyncTask.execute();
			}
		}

		return null;
	}
	
	/**
	 * 将listB的数据加入到listA中
	 * @param listA
	 * @param listB
	 * @return
	 */
	public static List<MvItem> appendListToList(List<MvItem> listA, List<MvItem> listB){
		// Changes listA in place and returns that same list. Duplicates are kept, and a null listB
		// throws. For example, listA [a, b] with listB [c] becomes [a, b, c].
		for(MvItem mv : listB){
			listA.add(mv);
		}
		return listA;
	}
	
	/**
	 * 获取热门频道歌曲
	 * @param context
	 * @param pageUrl
	 * @return
	 */
	public static ChannelInfo getHotOtherThreeChannelMvList(Context context,
			String pageUrl, HttpRequestCallback httpRequestCallback) {

		MvHotOtherThreeUIDataAdapter mvHotOtherThreeUIDataAdapter = new MvHotOtherThreeUIDataAdapter();
		
		// Uses pageUrl both as the cache key and as the request URL. A hit is cast to ChannelInfo.
		UIData uiData = CacheManager.getCachedData(context, pageUrl, mvHotOtherThreeUIDataAdapter);

		if (null != uiData) {
			ChannelInfo channelInfo = (ChannelInfo) uiData.getDataSet();
			return channelInfo;
		} else {
			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setUrl(pageUrl);
			httpSetting.setMethod(HttpSetting.HttpMethod.GET);
			httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
			httpSetting.setCallback(httpRequestCallback);
			httpSetting.setLinkDirectly(true);

			HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting,
					mvHotOtherThreeUIDataAdapter);
			
			httpAsyncTask.execute();
		}
		
		return null;
	}
}
