/*
 * Turns a Weibo login token reply into a UIData holding a WeiboLoginBean: on a non-null error_code
 * it stores the code, error and description, otherwise the access token, uid and expiry values.
 * The raw reply is saved first, so it survives any later parse failure.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.bean.WeiboLoginBean;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:微博登陆数据适配器
 */
public class WeiboLoginUIDataAdapter implements UIDataAdapter {

	private static String TAG = "WeiboLoginUIDataAdapter";

	/**
	 * 将网络中获取到的微博登陆数据转换为UIData
	 */
	@Override
	public UIData parseRawDataToUIData(String rawData) {
		UIData data = new UIData();

		if (rawData != null && !rawData.equals("")) {
			try {
				// 首先保存网络的原数据
				data.setOrigString(rawData);

				JSONObject jsonObject = new JSONObject(rawData);
				WeiboLoginBean info = new WeiboLoginBean();

				// 判断哪些数据成功,哪些数据失败
				if (!jsonObject.isNull("error_code")) {
					info.isSuccess = false;
					info.errorCode = jsonObject.getInt("error_code");
					info.error = jsonObject.getString("error");
					info.error_description = jsonObject.getString("error_description");
				} else {
					info.isSuccess = true;
					info.access_token = jsonObject.getString("access_token");
					info.expires_in = jsonObject.getLong("expires_in");
					info.uid = jsonObject.getString("uid");
					//这一个是可选字段，所以这里采用optString
					info.refresh_token = jsonObject.optString("refresh_token");
					// remind_in is required, so a reply lacking it throws and stores no bean even
					// though a token was read.
					info.remind_in = jsonObject.getLong("remind_in");
				}

				data.setDataSet(info);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				if (e.getMessage().contains("cannot be converted to JSONObject")) {
					data.setErrorMsg("连接失败,请检查网络配置");
				} 
			}
		} else {
			data = null;
		}

		return data;
	}

}
