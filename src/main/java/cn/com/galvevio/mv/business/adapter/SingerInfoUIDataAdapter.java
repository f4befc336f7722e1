/*
 * Turns the JSON reply for one singer's page into a UIData whose data set is a SingerInfo carrying
 * profile fields, an optional Weibo account, paging numbers and the singer's MV list.
 * parseRawDataToUIData reads result.status.code and parses result.data only when it is 0. It fills
 * starInfo first because getMvListFromJson copies the singer's name and id into every MvItem. The
 * Weibo section has its own catch, so its absence does not stop the rest, while any other
 * JSONException leaves the UIData without a data set.
 */
package cn.com.galvevio.mv.business.adapter;

import android.util.Log;

import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.bean.SingerInfo;
import cn.com.galvevio.mv.bean.WeiboAccount;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:将歌手数据转换为界面需要显示的数据
 */
public class SingerInfoUIDataAdapter implements UIDataAdapter {

	private static final String TAG = "SingerInfoUIDataAdapter";

	/**
	 * 将歌手的json返回数据转为需要的数据
	 */
	@Override
	public UIData parseRawDataToUIData(String json) {
		UIData uidata = null;

		// Null or empty input returns null instead of a UIData.
		if (json != null && !json.equals("")) {
			uidata = new UIData();
			uidata.setOrigString(json);

			try {
				JSONObject obj = new JSONObject(json);
				JSONObject resultObj = obj.getJSONObject("result");
				JSONObject statusObj = resultObj.getJSONObject("status");

				int code = statusObj.getInt("code");

				uidata.setStatusCode(code);
				// 0为成功，其他为错误
				if (code != 0) {
					String msg = statusObj.getString("msg");
					uidata.setErrorMsg(msg);
					Log.e(TAG, msg);
				} else {
					SingerInfo singerInfo = new SingerInfo();
					JSONObject dataObj = resultObj.getJSONObject("data");
					// A missing starInfo throws JSONException, so the reply ends up with no data
					// set at all.
					JSONObject starInfoObj = dataObj.getJSONObject("starInfo");
					if (starInfoObj != null) {
						singerInfo.area = starInfoObj.getString("area");
						singerInfo.gender = starInfoObj.getString("gender");
						singerInfo.id = starInfoObj.getString("id");
						singerInfo.name = starInfoObj.getString("name");
						singerInfo.picture = starInfoObj.getString("picture");
						singerInfo.uid = starInfoObj.getString("sina_uid");
						singerInfo.uidVerify = starInfoObj.getString("sina_uid_verify");
						singerInfo.videoCount = starInfoObj.getString("video_count");
					}

					// Failures here are contained: weiboAccount stays unset and parsing continues
					// with pageStr and data.
					try {
						JSONObject weiboInfo = dataObj.getJSONObject("weiboInfo");
						if (weiboInfo != null) {
							singerInfo.weiboAccount = getWeiboAccountFromJson(weiboInfo);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}

					JSONObject pageObj = dataObj.getJSONObject("pageStr");
					if (pageObj != null) {
						singerInfo.totalPage = pageObj.getInt("totalPage");
						singerInfo.lastPage = pageObj.getInt("lastPage");
						singerInfo.pageSize = pageObj.getInt("pageSize");
						singerInfo.curPage = pageObj.getInt("page");
					}

					JSONArray dataArray = dataObj.getJSONArray("data");
					if (dataArray != null) {
						// Must run after starInfo is read, since each MV takes singerName and
						// starId from singerInfo.
						singerInfo.mvList = getMvListFromJson(dataArray, singerInfo);
					}

					uidata.setDataSet(singerInfo);
				}
			} catch (JSONException e) {
				// Only a reply that is not a JSON object gets the network error message shown to
				// the user; other failures are only logged.
				Log.e(TAG, e.getMessage());
				
				//用这种转换处理来提示用户
				if (e.getMessage().contains("cannot be converted to JSONObject")) {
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
	 * 解析网络中获取的json为微博对象
	 */
	private WeiboAccount getWeiboAccountFromJson(JSONObject weiboInfo) {
		WeiboAccount account = new WeiboAccount();
		try {
			// A missing key skips the remaining reads, returning a partly filled account rather
			// than null.
			account.uid = weiboInfo.getString("uid");
			account.pic = weiboInfo.getString("img_url");
			account.verified = weiboInfo.getString("verified");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return account;
	}

	private List<MvItem> getMvListFromJson(JSONArray dataArray, SingerInfo singerInfo) {
		List<MvItem> mvList = new ArrayList<MvItem>();
		MvItem mv = null;
		JSONObject mvObj = null;
		try {
			int length = dataArray.length();
			for (int i = 0; i < length; i++) {
				mvObj = dataArray.getJSONObject(i);
				mv = new MvItem();
				mv.id = mvObj.getString("id");
				String ipadUrl = mvObj.getString("ipad_url");
				// Entries with an empty ipad_url are dropped, so the list can be shorter than the
				// array.
				if (ipadUrl != null && !ipadUrl.equals("")) {
					// 如果为空，则不再添加这个MV
					mv.ipadUrl = ipadUrl;
					mv.pic = mvObj.getString("imagelink");
					mv.playLink = mvObj.getString("playlink");
					mv.timeLength = mvObj.getString("time_length");
					mv.title = mvObj.getString("music_title");
					mv.singerName = singerInfo.name;
					mv.starId = singerInfo.id;
					mvList.add(mv);
				}
			}
		} catch (Exception e) {
			// A failing entry ends the loop; MVs parsed before it are kept and returned.
			Log.e(TAG, e.getMessage());
		}
		return mvList;
	}

}
