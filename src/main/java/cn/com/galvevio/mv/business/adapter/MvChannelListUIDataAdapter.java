/*
 * Parses a channel listing reply into a UIData holding a ChannelInfo. After checking
 * result.status.code, it copies the paging numbers from data.pageStr and converts data.data into
 * MvItems through getMvListFromJson. A nonzero code returns early with only the status code and
 * message set.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.bean.ChannelInfo;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 频道数据转换
 * 
 */
public class MvChannelListUIDataAdapter implements UIDataAdapter {
	private static final String TAG = "channelInfoUIDataAdapter";

	@Override
	public UIData parseRawDataToUIData(String json) {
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
			statusObj = result.getJSONObject("status");
			int status = statusObj.getInt("code");
			uiData.setStatusCode(status);
			if (status != 0) {
				String msg = statusObj.getString("msg");
				uiData.setErrorMsg(msg);
				Log.e(TAG, msg);
				return uiData;
			}

			ChannelInfo channelInfo = new ChannelInfo();
			JSONObject dataObj = result.getJSONObject("data");
			JSONObject pageObj = dataObj.getJSONObject("pageStr");

			if (pageObj != null) {
				channelInfo.totalPage = pageObj.getInt("totalPage");
				channelInfo.lastPage = pageObj.getInt("lastPage");
				channelInfo.pageSize = pageObj.getInt("pageSize");
				channelInfo.curPage = pageObj.getInt("page");
			}

			JSONArray listObj = dataObj.getJSONArray("data");
			if (listObj != null) {
				channelInfo.mvList = getMvListFromJson(listObj);
			}
			uiData.setDataSet(channelInfo);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// A non-JSON body gives the network error text; other parse failures leave errorMsg
			// unset, and the status code may already be stored without a data set.
			if (e.getMessage().contains("cannot be converted to JSONObject")) {
				uiData.setErrorMsg("连接失败,请检查网络配置");
			}
		}

		return uiData;
	}

	/**
	 * Converts array entries into MvItems in order, skipping entries whose ipad_url is empty.
	 */
	private List<MvItem> getMvListFromJson(JSONArray array) {
		List<MvItem> mvList = new ArrayList<MvItem>();

		int count = array.length();
		for (int i = 0; i < count; i++) {
			try {
				JSONObject item = array.getJSONObject(i);
				MvItem mvItem = new MvItem();
				// id is read before the ipad_url check, so a missing id ends the loop even for an
				// entry that would have been skipped.
				mvItem.id = item.getString("id");

				// 没有 ipad_url 的条目跳过
				String ipadUrl = item.getString("ipad_url");
				if(ipadUrl == null || ipadUrl.equals("")){
					continue;
				}
				mvItem.ipadUrl = ipadUrl;
				mvItem.pic = item.getString("imagelink");
				mvItem.playLink = item.getString("playlink");
				mvItem.timeLength = item.getString("time_length");
				mvItem.title = item.getString("music_title");
				mvItem.singerName = item.getString("name");
				mvItem.starId = item.getString("star_id");

				mvList.add(mvItem);

			} catch (Exception exception) {
				// break rather than continue: the first entry that throws ends the loop and only
				// earlier good entries are kept, e.g. a failure at index 3 of 10 keeps at most
				// entries 0 to 2.
				Log.e(TAG, exception.getMessage());
				break;
			}
		}
		return mvList;
	}

}
