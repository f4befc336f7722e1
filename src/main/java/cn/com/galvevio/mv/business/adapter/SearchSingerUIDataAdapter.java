/*
 * Turns the JSON text of a singer search reply into a UIData whose data set is a SingerSearchBean
 * with paging numbers and the singers found. parseRawDataToUIData reads result.status.code and
 * only goes on to result.data when it is 0, handing the data array to getSingerListFromJson, which
 * builds one SingerInfo per entry. A JSONException leaves the UIData holding only what was set
 * before it failed, so callers check the status code and data set rather than assume both exist.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.bean.SingerInfo;
import cn.com.galvevio.mv.bean.SingerSearchBean;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:将歌手搜索的json数据转换成界面需要显示的数据
 */
public class SearchSingerUIDataAdapter implements UIDataAdapter {

	private static String TAG = "SearchSingerUIDataAdapter";

	/**
	 * 将歌手搜索的字符串json解析成UIDAta对象
	 */
	@Override
	public UIData parseRawDataToUIData(String json) {
		UIData uidata = null;

		// Null or empty input returns null, not an empty UIData, so callers must null-check the
		// result.
		if (json != null && !json.equals("")) {
			uidata = new UIData();
			uidata.setOrigString(json);
			try {
				JSONObject obj = new JSONObject(json);
				JSONObject resultObj = obj.getJSONObject("result");
				JSONObject statusObj = resultObj.getJSONObject("status");

				int code = statusObj.getInt("code");

				// The code is stored before branching, so a later parse failure still leaves the
				// server's status visible.
				uidata.setStatusCode(code);
				// 0为成功，其他为错误
				if (code != 0) {
					String msg = statusObj.getString("msg");
					uidata.setErrorMsg(msg);
					Log.e(TAG, msg);
				} else {
					SingerSearchBean bean = new SingerSearchBean();
					JSONObject dataObj = resultObj.getJSONObject("data");

					// getJSONObject throws JSONException when the key is absent, so a reply
					// without pageStr never reaches the singer list and stores no data set.
					JSONObject pageObj = dataObj.getJSONObject("pageStr");
					if (pageObj != null) {
						bean.totalPage = pageObj.getInt("totalPage");
						bean.lastPage = pageObj.getInt("lastPage");
						bean.pageSize = pageObj.getInt("pageSize");
						bean.curPage = pageObj.getInt("page");
					}

					JSONArray dataArray = dataObj.getJSONArray("data");
					if (dataArray != null) {
						bean.singerList = getSingerListFromJson(dataArray);
					}
					uidata.setDataSet(bean);
				}
			} catch (JSONException e) {
				// Only a reply that is not a JSON object at all gets the user-facing network
				// message; other parse errors are just logged.
				Log.e(TAG, e.getMessage());
				
				//用这种转换处理来提示用户
				if (e.getMessage().contains(
						"cannot be converted to JSONObject")) { 
					uidata.setErrorMsg("连接失败,请检查网络配置");
				}

			}
		} else {
			Log.e(TAG, "json is null");
			return null;
		}

		return uidata;
	}

	/**
	 * 解析从网络获取的json,生成歌手列表
	 */
	private List<SingerInfo> getSingerListFromJson(JSONArray dataArray) {
		List<SingerInfo> singerList = new ArrayList<SingerInfo>();
		SingerInfo singerInfo = null;
		JSONObject singerObj = null;
		try {
			int length = dataArray.length();
			// A failing entry ends the loop through the catch below while earlier entries are
			// kept, so if the third of five entries lacks picture_full_path only the first two are
			// returned.
			for (int i = 0; i < length; i++) {
				singerObj = dataArray.getJSONObject(i);
				singerInfo = new SingerInfo();
				singerInfo.id = singerObj.getString("id");
				singerInfo.name = singerObj.getString("name");
				singerInfo.picture = singerObj.getString("picture");
				singerInfo.uid = singerObj.getString("sina_uid");
				singerInfo.uidVerify = singerObj.getString("sina_uid_verify");
				singerInfo.videoCount = singerObj.getString("video_count");
				singerInfo.pictureFullPath = singerObj.getString("picture_full_path");
				singerList.add(singerInfo);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return singerList;
	}

}
