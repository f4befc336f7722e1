/*
 * Keeps the Weibo session in shared preferences and sends account requests. Login posts
 * credentials through post with a login parser. saveLoginInfo stores the token, the uid and an
 * absolute expiry, which isWeiboAccountValid later checks. Account info is fetched by GET and
 * mirrored locally, logout blanks every stored key, and share and follow posts attach the stored
 * token.
 */
package cn.com.galvevio.mv.business.center;

import android.content.Context;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.WeiboAccountInfo;
import cn.com.galvevio.mv.bean.WeiboLoginBean;
import cn.com.galvevio.mv.business.UIDataAdapter;
import cn.com.galvevio.mv.business.adapter.WeiboAccountUIDataAdapter;
import cn.com.galvevio.mv.business.adapter.WeiboLoginUIDataAdapter;
import cn.com.galvevio.mv.business.adapter.WeiboPostUIDataAdapter;
import cn.com.galvevio.mv.db.SharedPreferenceData;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpSetting;
import cn.com.galvevio.mv.net.HttpURLConfiguration;
import cn.com.galvevio.mv.net.HttpsAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 微博账号相关的操作逻辑类
 */
public class WeiboCenter {
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";

	/**
	 * 已登录且access_token未过期
	 */
	public static boolean isWeiboAccountValid(Context context) {
		// Both values read "" when absent or after logoutWeibo, which makes the account invalid.
		String expiresAt = SharedPreferenceData.getStringSp(context, R.string.key_expires_in);
		if ("".equals(getAccessToken(context)) || "".equals(expiresAt)) {
			return false;
		}
		// The expiry holds absolute milliseconds. For example, saved at 1,000,000 with expires_in
		// 3600, it is 4,600,000, and the account is valid while the clock is below that. A
		// non-numeric stored value makes parseLong throw NumberFormatException.
		return System.currentTimeMillis() < Long.parseLong(expiresAt);
	}

	public static String getWeiboUID(Context context) {
		return SharedPreferenceData.getStringSp(context, R.string.key_uid);
	}

	public static String getAccessToken(Context context) {
		return SharedPreferenceData.getStringSp(context, R.string.key_ac);
	}

	/**
	 * 用户名密码登录，获取access_token
	 */
	public static void loginWeibo(Context context, String name, String password, HttpRequestCallback callback) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Password grant: app and user credentials go together in one form POST, and
		// WeiboLoginUIDataAdapter parses the reply for the callback.
		params.add(new BasicNameValuePair("client_id", APP_KEY));
		params.add(new BasicNameValuePair("client_secret", APP_SECRET));
		params.add(new BasicNameValuePair("grant_type", "password"));
		params.add(new BasicNameValuePair("username", name));
		params.add(new BasicNameValuePair("password", password));
		post(context, HttpURLConfiguration.WEIBO_ACCESS_TOKEN, params, new WeiboLoginUIDataAdapter(), callback);
	}

	/**
	 * 保存登录信息，有效期保存为到期时间（毫秒）
	 */
	public static void saveLoginInfo(Context context, WeiboLoginBean loginBean) {
		SharedPreferenceData.writeStringSp(context, R.string.key_ac, loginBean.access_token);
		SharedPreferenceData.writeStringSp(context, R.string.key_uid, loginBean.uid);
		// expires_in is in seconds, so it is scaled by 1000 in long arithmetic before adding to
		// now: 7200 saved at t becomes t + 7,200,000.
		SharedPreferenceData.writeStringSp(context, R.string.key_expires_in,
				String.valueOf(System.currentTimeMillis() + loginBean.expires_in * 1000));
	}

	public static void getWeiboAccountInfo(Context context, String url, HttpRequestCallback callback) {
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setUrl(url);
		httpSetting.setMethod(HttpSetting.HttpMethod.GET);
		httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
		httpSetting.setCallback(callback);
		// The url is used as given, with no format parameter appended and no params, so the caller
		// must build the full query itself.
		httpSetting.setLinkDirectly(true);
		new HttpsAsyncTask(context, httpSetting, new WeiboAccountUIDataAdapter()).execute();
	}

	public static void saveAccountInfo(Context context, WeiboAccountInfo accountInfo) {
		SharedPreferenceData.writeStringSp(context, R.string.key_screen_name, accountInfo.screen_name);
		SharedPreferenceData.writeStringSp(context, R.string.key_name, accountInfo.name);
		SharedPreferenceData.writeStringSp(context, R.string.key_desc, accountInfo.description);
		SharedPreferenceData.writeStringSp(context, R.string.key_avatar_url, accountInfo.profile_image_url);
	}

	public static WeiboAccountInfo getLocalAccountInfo(Context context) {
		WeiboAccountInfo accountInfo = new WeiboAccountInfo();
		// Missing keys come back as "" rather than null, so after logout every rebuilt field is an
		// empty string; isSuccess and id keep their defaults.
		accountInfo.screen_name = SharedPreferenceData.getStringSp(context, R.string.key_screen_name);
		accountInfo.name = SharedPreferenceData.getStringSp(context, R.string.key_name);
		accountInfo.description = SharedPreferenceData.getStringSp(context, R.string.key_desc);
		accountInfo.profile_image_url = SharedPreferenceData.getStringSp(context, R.string.key_avatar_url);
		return accountInfo;
	}

	/**
	 * 注销：清除登录信息和账户信息
	 */
	public static void logoutWeibo(Context context) {
		// Writes "" instead of removing keys; because getStringSp also returns "" for absent keys,
		// readers see the same value either way. A key added to saveLoginInfo or saveAccountInfo
		// must also be added here.
		int[] keys = { R.string.key_ac, R.string.key_uid, R.string.key_expires_in, R.string.key_screen_name,
				R.string.key_name, R.string.key_desc, R.string.key_avatar_url };
		for (int key : keys) {
			SharedPreferenceData.writeStringSp(context, key, "");
		}
	}

	/**
	 * 发送带图片地址的微博
	 */
	public static void sharePicToWeibo(Context context, String url, String content, String pic, HttpRequestCallback callback) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The token is read at send time and sent even when it is ""; nothing here checks
		// isWeiboAccountValid first.
		params.add(new BasicNameValuePair("access_token", getAccessToken(context)));
		params.add(new BasicNameValuePair("status", content));
		params.add(new BasicNameValuePair("url", pic));
		post(context, url, params, new WeiboPostUIDataAdapter(), callback);
	}

	/**
	 * 关注歌手的微博
	 */
	public static void focusSinger(Context context, String uid, HttpRequestCallback callback) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", getAccessToken(context)));
		params.add(new BasicNameValuePair("uid", uid));
		post(context, HttpURLConfiguration.WEIBO_CREATE_FRIENDSHIP, params, new WeiboPostUIDataAdapter(), callback);
	}

	/**
	 * Each call builds a fresh HttpSetting and HttpsAsyncTask, so concurrent requests share no
	 * settings.
	 */
	private static void post(Context context, String url, List<NameValuePair> params, UIDataAdapter adapter,
			HttpRequestCallback callback) {
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setUrl(url);
		httpSetting.setMethod(HttpSetting.HttpMethod.POST);
		httpSetting.setFormat(HttpSetting.HttpFormat.JSON);
		httpSetting.setParams(params);
		httpSetting.setCallback(callback);
		new HttpsAsyncTask(context, httpSetting, adapter).execute();
	}
}
