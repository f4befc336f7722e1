/*
 * Turns a version-check JSON reply into a UIData holding a VersionInfo with version, client,
 * isForce flag and download url. There is no status check: all four fields are read directly, and
 * a missing or mistyped field leaves the UIData without a data set, with an error message only
 * when the reply is not a JSON object.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.bean.VersionInfo;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:自动更新数据适配器
 */
public class UpdateUIDataAdapter implements UIDataAdapter {

	private static String TAG = "UpdateUIDataAdapter";

	/**
	 * 将网络中获取的数据转换为UIData
	 */
	@Override
	public UIData parseRawDataToUIData(String json) {
		UIData uidata = new UIData();

		// Null or empty input gives null.
		if (json != null && !json.equals("")) {
			try {
				//把网络获取的json配置推送先转换为version
				JSONObject object = new JSONObject(json);
				VersionInfo versionInfo = new VersionInfo();
				versionInfo.version = object.getString("version");
				versionInfo.client = object.getString("client");
				versionInfo.isForce = object.getInt("isForce");
				versionInfo.url = object.getString("url");
				uidata.setDataSet(versionInfo);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				
				//用这种转换处理来提示用户
				if (e.getMessage().contains("cannot be converted to JSONObject")) {
					uidata.setErrorMsg("连接失败,请检查网络配置");
				}
				
			}
		} else {
			uidata = null;
		}

		return uidata;
	}

}
