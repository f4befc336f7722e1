/*
 * Turns a Weibo user-info reply into a UIData holding a WeiboAccountInfo whose isSuccess tells
 * whether the profile fields were filled. A non-null error_code marks failure and becomes the
 * UIData status code; otherwise the five profile fields are read.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.bean.WeiboAccountInfo;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:获取微博账户数据的适配器
 */
public class WeiboAccountUIDataAdapter implements UIDataAdapter {

	private static String TAG = "WeiboAccountUIDataAdapter";

	/**
	 * 解析网络中获取的微博账户信息为UIData
	 */
	@Override
	public UIData parseRawDataToUIData(String rawData) {
		UIData data = new UIData();

		if (rawData != null && !rawData.equals("")) {
			try {
				data.setOrigString(rawData);
				JSONObject jsonObject = new JSONObject(rawData);
				WeiboAccountInfo info = new WeiboAccountInfo();

				// isNull is true both for an absent key and a JSON null, so only a real error_code
				// value counts as failure.
				if (!jsonObject.isNull("error_code")) {
					info.isSuccess = false;
					data.setStatusCode(jsonObject.getInt("error_code"));
				} else {
					info.isSuccess = true;
					info.id = jsonObject.getString("id");
					info.name = jsonObject.getString("name");
					info.screen_name = jsonObject.getString("screen_name");
					info.description = jsonObject.getString("description");
					info.profile_image_url = jsonObject.getString("profile_image_url");
				}

				data.setDataSet(info);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				if (e.getMessage().contains("cannot be converted to JSONObject")) {
					data.setErrorMsg("连接失败,请检查网络配置");
				}
			}
		} else {
			// Null or empty input yields null.
			data = null;
		}

		return data;
	}
}
