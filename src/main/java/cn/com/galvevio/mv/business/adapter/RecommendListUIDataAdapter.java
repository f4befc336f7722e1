/*
 * Flattens a reply whose top-level keys hold arrays of videos into one MvItem list, stored as the
 * UIData data set. Items keep array order within a key, but the order between keys follows the
 * JSONObject key iterator.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐列表
 * 
 */
public class RecommendListUIDataAdapter implements UIDataAdapter {
	private static final String TAG = "RecommendListUIDataAdapter";

	@Override
	public UIData parseRawDataToUIData(String json) {
		if (json == null || (json != null && json.equals(""))) {
			Log.e(TAG, "json is null");
			return null;
		}

		UIData uidata = new UIData();
		uidata.setOrigString(json);
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> it = obj.keys();
			List<MvItem> recommendList = new ArrayList<MvItem>();
			while (it.hasNext()) {
				String key = it.next();
				JSONArray arrayObj = obj.optJSONArray(key);
				// Non-array values are skipped, so keys holding other data do not break parsing;
				// e.g. two array keys with 3 and 2 items give a list of 5.
				if (arrayObj != null) {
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
						recommendList.add(mvItem);
					}

				}
			}

			uidata.setDataSet(recommendList);
		} catch (Exception ex) {
			// Any malformed item aborts the whole list, so no data set is stored; only a non-JSON
			// body sets the network error text.
			Log.e(TAG, ex.getMessage());
			if (ex.getMessage().contains("cannot be converted to JSONObject")) {
				uidata.setErrorMsg("连接失败,请检查网络配置");
			}
		}

		return uidata;
	}
}
