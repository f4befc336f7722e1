/*
 * Turns a Weibo post reply into a UIData whose data set is a Boolean: true with status code 200 on
 * success, false with the reply's error_code when an error key is present.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:微博发送消息数据适配器
 */
public class WeiboPostUIDataAdapter implements UIDataAdapter {

	/**
	 * 将网络数据的信息转换为UIData
	 */
	@Override
	public UIData parseRawDataToUIData(String rawData) {
		UIData data = new UIData();
		if (rawData != null && !rawData.equals("")) {
			try {
				//保存原始数据字符串
				data.setOrigString(rawData);
				JSONObject jsonObject = new JSONObject(rawData);
				boolean isSuccess = true;
				// 判断显示成功还是失败的数据
				if (!jsonObject.isNull("error")) {
					//TODO:更加细致的处理
					data.setErrorMsg("分享失败");
					// The message is set before this read, so if error_code is missing the UIData
					// keeps 分享失败 but gets no data set.
					data.setStatusCode(jsonObject.getInt("error_code"));
					isSuccess = false;
				} else {
					//微博信息发送成功
					data.setStatusCode(200);
				}
				data.setDataSet(isSuccess);
			} catch (JSONException e) {
				Log.e("WeiboPostUIDataAdapter", e.getMessage());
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
