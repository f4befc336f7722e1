/*
 * Parses a reply whose top-level keys each hold an array of videos into a UIData holding a Map
 * from key to MvItem list, one entry per key. No status code is read.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MvHotChannelListUIDataAdapter implements UIDataAdapter{

	private static final String TAG = "MvChannelListUIDataAdapter";
	@Override
	public UIData parseRawDataToUIData(String json) {
		if (json == null || (json != null && json.equals(""))) {
			Log.e(TAG, "json is null");
			return null;
		}

		UIData uiData = new UIData();
		uiData.setOrigString(json);
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();

			Map<String, List<MvItem>> mvListMap = new HashMap<String, List<MvItem>>();
			while (keys.hasNext()) {
				String key = keys.next();
				// Every top-level value must be an array: a non-array gives null here, and the
				// length() call below then throws, sending control to the catch with no data set
				// stored.
				JSONArray arrayObj = obj.optJSONArray(key);
				List<MvItem> mvList = new ArrayList<MvItem>();
				for (int i = 0; i < arrayObj.length(); i++) {
					JSONObject mvObj = arrayObj.getJSONObject(i);
					MvItem mvItem = new MvItem();

					mvItem.id = mvObj.getString("id");
					mvItem.ipadUrl = mvObj.getString("ipad_url");
					mvItem.pic = mvObj.getString("pic");
					mvItem.playLink = mvObj.getString("play_link");
					mvItem.singerName = mvObj.getString("singer_name");
					mvItem.starId = mvObj.getString("star_id");
					mvItem.timeLength = mvObj.getString("time_length");
					mvItem.title = mvObj.getString("title");

					mvList.add(mvItem);
				}
				mvListMap.put(key, mvList);
			}

			uiData.setDataSet(mvListMap);
		} catch (Exception e) {
			// Any failure in any item drops the whole map, since setDataSet runs only after every
			// key is read.
			Log.e(TAG, e.getMessage());
			if (e.getMessage().contains("cannot be converted to JSONObject")) {
				uiData.setErrorMsg("连接失败,请检查网络配置");
			}
		}
		return uiData;
	}
}
