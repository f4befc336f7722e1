/*
 * Parses the reply to an add-to-favourites request into a UIData. It reads result.status.code and
 * stores it. On code 0 or 106 it stores the result.data array as the data set, and on any other
 * code it stores status.msg as the error.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavAddUIDataAdapter implements UIDataAdapter {
	private String TAG = "FavAddUIDataAdapter";
	@Override
	public UIData parseRawDataToUIData(String json) {
		// Null or empty input returns null rather than a UIData, so callers must check for null.
		if (json == null || (json != null && json.equals(""))) {
			Log.e(TAG, "json is null");
			return null;
		}

		UIData uiData = new UIData();
		uiData.setOrigString(json);
		JSONObject result = null;
		JSONObject statusObj = null;
		try {
			result = new JSONObject(json);
			result = result.getJSONObject("result");
			statusObj  = result.getJSONObject("status");
			int status = statusObj.getInt("code");
			uiData.setStatusCode(status);
			if(status == 0 || status == 106){
				JSONArray dataArray = result.getJSONArray("data");
				uiData.setDataSet(dataArray);
			}else {
				String msg = statusObj.getString("msg");
				uiData.setErrorMsg(msg);
				Log.e(TAG, msg);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// Only a parse failure whose message has this text, as when the body is not a JSON
			// object, gets a user-facing network error; other JSON errors leave errorMsg unset and
			// the partly filled UIData is still returned.
			if (e.getMessage().contains("cannot be converted to JSONObject")) {
				uiData.setErrorMsg("连接失败,请检查网络配置");
			}
		}
		
		return uiData;
	}
}
