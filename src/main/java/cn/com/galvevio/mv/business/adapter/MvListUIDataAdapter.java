/*
 * Parses a reply whose result key holds an array of videos into a UIData whose data set is a List
 * of MvItem in array order. No status code is read.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 焦点图
 * 
 */
public class MvListUIDataAdapter implements UIDataAdapter {
	private static final String TAG = "FocusMvUIDataAdapter";

	@Override
	public UIData parseRawDataToUIData(String json) {
		if (json == null || (json != null && json.equals(""))) {
			Log.e(TAG, "json is null");
			return null;
		}

		UIData uidata = new UIData();
		uidata.setOrigString(json);
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
			// optJSONArray gives null when result is missing or is not an array; then neither a
			// data set nor an error message is stored, and the UIData carries only the raw string.
			JSONArray array = obj.optJSONArray("result");
			if (array != null) {
				List<MvItem> focusList = new ArrayList<MvItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject mvObj = array.getJSONObject(i);
					MvItem mvItem = new MvItem();
					mvItem.id = mvObj.getString("id");
					mvItem.ipadUrl = mvObj.getString("ipad_url");
					mvItem.pic = mvObj.getString("pic");
					mvItem.playLink = mvObj.getString("play_link");
					mvItem.singerName = mvObj.getString("singer_name");
					mvItem.starId = mvObj.getString("star_id");
					mvItem.timeLength = mvObj.getString("time_length");
					mvItem.title = mvObj.getString("title");
					focusList.add(mvItem);
				}
				uidata.setDataSet(focusList);
			}

		} catch (Exception ex) {
			// One bad item aborts the whole list, since setDataSet runs only after the loop
			// finishes.
			Log.e(TAG, ex.getMessage());
			if(ex.getMessage().contains("cannot be converted to JSONObject")){
				uidata.setErrorMsg("连接失败,请检查网络配置");
			}
		}
		return uidata;
	}
}
