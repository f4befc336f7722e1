/*
 * Parses the favourites list reply into a UIData whose data set is a FavListData.
 * parseRawDataToUIData checks result.status.code, and on 0 it reads totalPage and page from
 * data.pageStr. It then turns each element of data.data into a FavItem through getFavItem and
 * drops any that fail. Any other code stores status.msg as the error and leaves the data set
 * unset.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.bean.FavItem;
import cn.com.galvevio.mv.bean.FavListData;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavListUIDataAdapter implements UIDataAdapter {
	private String TAG = "FavListUIDataAdapter";

	@Override
	public UIData parseRawDataToUIData(String json) {
		if (json == null || (json != null && json.equals(""))) {
			Log.e(TAG, "json is null");
			return null;
		}

		UIData uiData = new UIData();
		uiData.setOrigString(json);
		JSONObject jsonObject = null;
		JSONObject statusObj = null;

		try {
			jsonObject = new JSONObject(json);
			jsonObject = jsonObject.getJSONObject("result");

			statusObj = jsonObject.getJSONObject("status");
			int status = statusObj.getInt("code");
			uiData.setStatusCode(status);
			if (status == 0) {
				FavListData dataSet = new FavListData();

				JSONObject dataObj = jsonObject.getJSONObject("data");
				JSONObject pageObj = dataObj.getJSONObject("pageStr");

				dataSet.setTotalPage(pageObj.getInt("totalPage"));
				dataSet.setPage(pageObj.getInt("page"));

				JSONArray array = dataObj.getJSONArray("data");
				int count = array.length();
				List<FavItem> tFavList = new ArrayList<FavItem>();

				for (int i = 0; i < count; i++) {
					JSONObject tDataObj = (JSONObject) array.get(i);
					FavItem favItem = getFavItem(tDataObj);
					// A null from getFavItem means that record was malformed; it is skipped so one
					// bad entry does not lose the whole page, e.g. 10 records with one bad give a
					// list of 9.
					if (favItem != null) {
						tFavList.add(favItem);
					}
				}
				dataSet.setFavList(tFavList);
				uiData.setDataSet(dataSet);
			} else {
				String msg = statusObj.getString("msg");
				uiData.setErrorMsg(msg);
				Log.e(TAG, msg);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// A non-JSON body produces a message with this text and becomes the network error
			// shown to the user; other parse errors leave errorMsg unset while the status code may
			// already be stored.
			if (e.getMessage().contains("cannot be converted to JSONObject")) {
				uiData.setErrorMsg("连接失败,请检查网络配置");
			}
		}
		return uiData;
	}

	/**
	 * Builds a FavItem from one record; a failure in any field, including the nested parse,
	 * returns null instead of a partly filled item.
	 */
	private FavItem getFavItem(JSONObject obj) {
		FavItem favItem = new FavItem();
		try {
			favItem.id = obj.getLong("id");
			favItem.uid = obj.getString("uid");
			favItem.type = obj.getString("type");
			favItem.def = obj.getString("default");
			favItem.addTime = obj.getString("add_time");
			String content = obj.getString("content");

			// content is itself a JSON string, so it is parsed a second time to get the video
			// fields, which use different key names from the outer record.
			JSONObject mvItemObj = new JSONObject(content);
			MvItem mvObj = new MvItem();
			mvObj.playLink = mvItemObj.getString("weburl");
			mvObj.pic = mvItemObj.getString("pic");
			mvObj.singerName = mvItemObj.getString("name");
			mvObj.ipadUrl = mvItemObj.getString("ipadurl");
			mvObj.timeLength = mvItemObj.getString("time_length");
			mvObj.starId = mvItemObj.getString("star_id");
			mvObj.title = mvItemObj.getString("title");
			favItem.mvItem = mvObj;

		} catch (Exception e) {
			favItem = null;
			Log.e("error", "getFavItem error");
		}

		return favItem;
	}

}
