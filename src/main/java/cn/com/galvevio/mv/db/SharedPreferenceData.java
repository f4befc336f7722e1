/*
 * Static helpers over one private preferences file; its name, like each key, is a string resource
 * resolved on every call. Writes use commit(), so they are saved synchronously on the calling
 * thread. Reads default to "" and false, so a missing key looks the same as a stored empty or
 * false value.
 */
package cn.com.galvevio.mv.db;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.galvevio.mv.R;

/**
 * 本地配置存取，键为字符串资源的文本
 */
public class SharedPreferenceData {

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(context.getString(R.string.sharedpreference_name), Context.MODE_PRIVATE);
	}

	public static void writeStringSp(Context context, int keyId, String value) {
		getSp(context).edit().putString(context.getString(keyId), value).commit();
	}

	/**
	 * 没有时返回""
	 */
	public static String getStringSp(Context context, int keyId) {
		return getSp(context).getString(context.getString(keyId), "");
	}

	public static void writeBooleanSp(Context context, int keyId, boolean value) {
		getSp(context).edit().putBoolean(context.getString(keyId), value).commit();
	}

	public static boolean getBooleanSp(Context context, int keyId) {
		return getSp(context).getBoolean(context.getString(keyId), false);
	}
}
