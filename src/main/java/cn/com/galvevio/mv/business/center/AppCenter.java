/*
 * Handles app version checks and the postponed update reminder. checkNewVersion sends a GET
 * request whose URL carries the device IMEI, and the reply goes to the caller's callback.
 * isNewVersion compares the server's version string with the installed versionName.
 * delayVersionUpdate writes one preference value in the form "<version>_<deadlineMillis>".
 * needNotifyVersionUpdate splits that value back apart, so both methods must agree on that format
 * and on the "_" separator.
 */
package cn.com.galvevio.mv.business.center;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.VersionInfo;
import cn.com.galvevio.mv.business.adapter.UpdateUIDataAdapter;
import cn.com.galvevio.mv.db.SharedPreferenceData;
import cn.com.galvevio.mv.net.HttpAsyncTask;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpSetting;
import cn.com.galvevio.mv.util.MVUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * 此类为APP操作逻辑模块
 *
 */
public class AppCenter {
	/**
	 * 检查最新版本
	 * 
	 * @param context
	 * @param callback
	 */
	public static void checkNewVersion(Context context,
			HttpRequestCallback callback) {
		String url = "http://m.mvapp.example/js/5/20120406/24.json?";
		// The base URL already ends with "?", so guid is added as the first query parameter with
		// no "&" before it.
		url += "guid=" + MVUtils.getIMEI(context);

		UpdateUIDataAdapter uiDataAdapter = new UpdateUIDataAdapter();

		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setUrl(url);
		httpSetting.setCallback(callback);
		httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
		httpSetting.setMethod(HttpSetting.HttpMethod.GET);
		httpSetting.setLinkDirectly(false);

		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(context, httpSetting,
				uiDataAdapter);

		// The method returns nothing; any result reaches the caller only through the callback set
		// on httpSetting.
		httpAsyncTask.execute();
	}

	/**
	 * 是否是最新版本
	 * 
	 * @param context
	 * @param serverV
	 * @return
	 */
	public static boolean isNewVersion(Context context, VersionInfo serverV) {
		String curVersionNum = getAppVersionName(context);

		boolean flag = false;
		// The check is string inequality, not an ordering, so any different non-empty server
		// version counts as new, even an older one such as server "1.2" against installed "1.3".
		// An empty server version always gives false.
		if (!"".equals(serverV.version)) {
			flag = !( curVersionNum.equals(serverV.version));
		}
		return flag;
	}

	/**
	 * 获取APP版本
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		PackageManager pm = context.getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the error is logged and "" is returned, so every
			// non-empty server version then counts as new.
			Log.e("setAppGuideFinishFlag", e.getMessage());
		}

		return versionName;
	}

	/**
	 * 延期提示版本更新的时间，15天
	 * 
	 * @param newVersionNum
	 *            要延期的版本号
	 */
	public static void delayVersionUpdate(Context mContext, String newVersionNum) {

		StringBuffer pro = new StringBuffer(newVersionNum);
		// 延长15天
		pro.append("_");
		Calendar now = Calendar.getInstance();

		// 1000 * 3600 * 24 * 15 = 1,296,000,000 ms, which is 15 days; it still fits in an int
		// before being added to the long current time.
		long delayEndMillis = now.getTimeInMillis() + 1000 * 3600 * 24 * 15;

		// The stored value becomes "<version>_<millis>". needNotifyVersionUpdate splits it on "_",
		// so the version string must not itself contain "_".
		pro.append(delayEndMillis);
		Log.i("update info", pro.toString());
		SharedPreferenceData.writeStringSp(mContext,
				R.string.key_version_update_delay, pro.toString());

	}
	
	/**
	 * 是否通知版本更新
	 * 
	 * @param newVersionNum
	 */
	public static boolean needNotifyVersionUpdate(Context context,
			String newVersionNum) {
		boolean flag = true;
		String updateInfoVersion = SharedPreferenceData.getStringSp(context,
				R.string.key_version_update_delay);

		// An empty stored value means no postponement was recorded, so flag stays true and the
		// user is notified.
		if (!updateInfoVersion.equals("")) {
			String[] updateInfo = updateInfoVersion.split("_");
			// The reminder is held back only for the exact version that was postponed; a different
			// newer version is reported at once. The second part is parsed as epoch milliseconds.
			if (newVersionNum.equals(updateInfo[0])) {
				Calendar updateTime = Calendar.getInstance();
				updateTime.setTimeInMillis(Long.parseLong(updateInfo[1]));
				Date cancelEnd = updateTime.getTime();
				Date now = new Date();
				// While the current time is before the saved deadline, notification is held back;
				// at or after the deadline, flag stays true.
				if (now.before(cancelEnd)) {
					flag = false;
				}
			}
		}
		return flag;
	}
}
