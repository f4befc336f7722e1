/*
 * Downloads the raw bytes behind one URL in the background and passes them to the setting's
 * callback wrapped as the dataset of a new UIData.
 */
package cn.com.galvevio.mv.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.util.MVUtils;

import java.util.HashMap;
import java.util.Map;

public class HttpImgAsyncTask extends AsyncTask<Void, Integer, byte[]> {
	/**
	 * Shared by every instance and keyed by the URL's MD5 string, so it marks which URLs are being
	 * fetched at the moment.
	 */
	private static Map<String, String> sUrlMap = new HashMap<String, String>();
	
	private HttpSetting setting;
	private HttpRequestCallback callback;
	
    public HttpImgAsyncTask(Context context, HttpSetting setting) {
        this.setting = setting;
        this.callback = setting.getCallback();
    }
    
    @Override 
    protected void onPreExecute() {
            super.onPreExecute();
    }
    @Override
    protected byte[] doInBackground(Void... voids) {
    	byte[] ret = null;
        String urlMd5 = MVUtils.getMD5String(setting.getUrl());

        // A second request for a URL that is still in flight returns null at once instead of
        // fetching it twice.
        if (sUrlMap.containsKey(urlMd5))
        	return ret;

        try {
        	sUrlMap.put(urlMd5, setting.getUrl());
            ret = SinaHttpUtils.doGet(setting.getUrl());
        } catch (Exception e) {
                Log.e("http error", e.getMessage());
        } finally {
        	// Removing the entry in finally means a failed download doesn't block later requests
        	// for the same URL.
        	sUrlMap.remove(urlMd5);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(byte[] response) {
        // The callback is called even when the download failed or was skipped, so callers must
        // check the dataset for null.
        UIData data = new UIData();
        data.setDataSet(response);
        if (callback != null) {
            callback.onDataReturned(data);
        }
    }

}
