/*
 * Runs one HTTPS request on a background thread, building a new HTTPS helper for each call, and
 * delivers the parsed UIData to the setting's callback. GET requests always go to the setting's
 * URL as it stands, whether or not link-directly is set, while POST sends the setting's params.
 * Exceptions and other throwables are swallowed, leaving a null result that onPostExecute ignores.
 * Unlike the HTTP task, an exception message is toasted and the callback is skipped, and a UIData
 * error message is passed on to the callback untouched.
 */
package cn.com.galvevio.mv.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;
import cn.com.galvevio.mv.util.MVUtils;

/**
 * 网络请求都是异步的
 * 这样的话可以避免由ANR(Application Not Responding)带来的噩梦。
 */
public class HttpsAsyncTask extends AsyncTask<Void, Integer, HttpResponseInfo> {

	/** 上下文*/
	private Context context;
	
	/** HTTP请求配置，包含URL、方法、参数、格式等信息 */
	private HttpSetting setting;
	/** 请求回调 */
	private HttpRequestCallback callback;
	
	/** 数据格式转换适配器 */
	private UIDataAdapter uiDataAdapter;
	
	/**
	 * 异步网络连接
	 * @param setting HTTP请求配置，包含URL、方法、参数、格式等信息
	 */
	public HttpsAsyncTask(Context context, HttpSetting setting, UIDataAdapter uiDataAdapter) {
		this.context = context;
		this.setting = setting;
		this.callback = setting.getCallback();
		this.uiDataAdapter = uiDataAdapter;
	}
	
	/** 请求之前，我们可以做一些准备，比如显示一个进度框 */
	@Override 
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before the request, and it needs both getMethod and getParams to
		// return non-null values.
		Log.i("net connector", "###request details###: url: " + setting.getUrl() + "\n"
					+"method: " + setting.getMethod().toString() + "\n"
					+" params: " + setting.getParams().toArray().toString());
	}

	/** 此任务尚未完成的时候就一个劲在这后台执行，因此要在这里开始请求 */
	@Override
	protected HttpResponseInfo doInBackground(Void... voids) {
		
		HttpResponseInfo info = null;
		try {
			// The outer catch also takes Errors, which skip the log, so either way the task simply
			// ends with null.
			try {
				if (setting.getMethod() == HttpSetting.HttpMethod.GET) {
					if (setting.isLinkDirectly())
						info = new SinaHttpsUtils().httpsGet(setting.getUrl());
					else
						info = new SinaHttpsUtils().httpsGet(setting.getUrl());
				} else if (setting.getMethod() == HttpSetting.HttpMethod.POST) {
					info = new SinaHttpsUtils().httpsPost(setting.getUrl(), setting.getParams());
				}
			} catch (Exception e) {
				Log.e("HttpsAsyncTask", e.getMessage());
			}
		} catch (Throwable throwable) {
		}
		return info;
	}

	/** 这里的参数，是上面的方法的返回值 */
	@Override
	protected void onPostExecute(HttpResponseInfo info) {
		
		if (info != null) {
			info.setUIDataAdapter(uiDataAdapter);
			UIData uiData = info.getUIData();
			// On an exception the callback is never called, so callers get no signal for this
			// failure apart from the toast.
			if (info.getExceptionInfo() != null){
				MVUtils.toast(context, info.exceptionInfo);
			} else if (callback != null) {
				callback.onDataReturned(uiData);
			}
		}
	}
	public String getFormatedUrl(HttpSetting setting) {
		String url = setting.getUrl();
		if (setting.getFormat() == HttpSetting.HttpFormat.JSON) {
			url += "?format=json";
		} else {
			url += "?format=xml";
		}
		return url;
	}
}
