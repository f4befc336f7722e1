/*
 * Static helpers shared by the app's screens: debug logging and toasts, string trimming, storage
 * paths, screen size, int/byte conversion, date parsing and relative-time text, keyboard control,
 * launching web pages and the video player, asset reading, URL building and dialog text coloring.
 * The date helpers share the public static SimpleDateFormat fields below. Server timestamps are
 * parsed with simpleDateFormat_US and re-formatted with the shorter patterns. getCalendar is the
 * common path that turns a formatted string back into a Calendar for the millisecond helpers.
 * openVideoPlayer also records a usage event through writeLog.
 */
package cn.com.galvevio.mv.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvevio.mv.cache.LogManager;
import cn.com.galvevio.mv.ui.VideoPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

public class MVUtils {
	
	/**
	 * Public and mutable, so callers can switch off every log() call at run time; toasts and the
	 * Log.e calls below ignore it.
	 */
	public static boolean isDebug = true;
	private static String TAG = "SinaMV";
	
	/**
	 * Locale.US makes the English day and month names in server dates parse the same on any device
	 * language; the other formatters use the device's default locale and time zone.
	 */
	public static SimpleDateFormat simpleDateFormat_US = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US); //"Wed, 20 Feb 2013 12:24:22 +0000";
	/**
	 * The pattern keeps a leading space and an unpadded hour, so 9 o'clock formats as " 9".
	 */
	public static SimpleDateFormat simpleDateFormat_Hour = new SimpleDateFormat(" H");
	public static SimpleDateFormat simpleDateFormat_Hour_Minute = new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat simpleDateFormat_Month_Day = new SimpleDateFormat("MM-dd");
	public static SimpleDateFormat simpleDateFormat_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat simpleDateFormat_YYYY_MM_DD_HH = new SimpleDateFormat("yyyy-MM-dd HH");
	public static SimpleDateFormat simpleDateFormat_NewsText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat simpleDateFormat_WeiboStatus = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	/**
	 * debug log
	 * @param clazz
	 * @param info
	 */
	public static void log(Class<?> clazz, String info) {
		// Each message is prefixed with the caller's simple class name in brackets, for example
		// "[MVUtils] No SDCard!".
		if (isDebug) {
			Log.d(TAG, "["+clazz.getSimpleName()+"] "+info);
		}
	}
	
	/**
	 * 吐司后台信息
	 * @param context
	 * @param info
	 */
	public static void toast(Context context, String info) {
		if (context != null) {
			Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 吐司后台信息
	 * @param context
	 * @param resid
	 */
	public static void toast(Context context, int resid) {
		if (context != null) {
			Toast.makeText(context, resid, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 去除空格
	 * @param str
	 * @return
	 */
	public static String escapeSpaces(String str) {
		if (str != null) {
			// Removes only the plain space character; tabs and other whitespace stay.
			return str.replaceAll("\\ ", "");
		}
		return str;
	}
	
	public static String escapeStartSpaces(String str) {
		// Drops the first two characters whatever they are, for example "  ab" becomes "ab";
		// strings of length two or less come back unchanged.
		if (str != null && str.length() > 2) {
			return str.substring(2);
		}
		return str;
	}
	/**
	 * 获取手机的IMEI码。此方法只能在有电话功能的手机上运行。
	 * 
	 * @param context
	 * @return String
	 */
	public static String getIMEI(Context context) {
		TelephonyManager telM = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telM.getDeviceId();
		return imei;
	}
	
	/**
	 * SD卡是否可用
	 * @return
	 */
	public static boolean SDCardCanUse() {
		boolean flag = true;
		// Only the MEDIA_MOUNTED state counts as usable, so a read-only or removed card gives
		// false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//sdcard可用
		}else {
			log(MVUtils.class, "No SDCard!");
			flag = false;
		}
		return flag;
	}
	
	/**
	 * 获取Sdcard的绝对路径
	 * @param relativePath
	 * @return
	 */
	public static String getAbsPathByRelpath(String relativePath) {
		String downLoadRootDir;
		if (!SDCardCanUse()) {
			//无内存卡时使用缓存目录
			File cacheFile = Environment.getDownloadCacheDirectory();
			// Without a mounted card the path falls back to the download cache directory, so the
			// result always has a root.
			downLoadRootDir = cacheFile.getPath();
		}else {
			//获取根目录
			File sdFile = Environment.getExternalStorageDirectory();
			downLoadRootDir = sdFile.getPath();
		}
		//判断结尾是否有"/"
		return downLoadRootDir.endsWith(File.separator) ? downLoadRootDir + relativePath
			 : downLoadRootDir + File.separatorChar + relativePath;
	}
	
	/**
	 * 获取Activity的DisplayMetrics对象
	 * @param activity
	 * @return
	 */
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		return dMetrics;
	}
	
	/**
	 * 获取屏幕短边长度
	 * @param activity
	 * @return
	 */
	public static int getDisPlayWidth(Activity activity) {
		DisplayMetrics dMetrics = getDisplayMetrics(activity);
		// Returns the shorter side so the value does not change with rotation; 1080x1920 and
		// 1920x1080 both give 1080.
		return dMetrics.widthPixels < dMetrics.heightPixels ? dMetrics.widthPixels : dMetrics.heightPixels;
	}
	
	public static byte[] getBytes(int i) {
	    // Splits the int big-endian, high byte first: 0x01020304 gives {1, 2, 3, 4}. The cast
	    // keeps the low 8 bits of each shifted value.
	    byte[] bt = new byte[4];
	    bt[0] = (byte) (i >> 24);
	    bt[1] = (byte) (i << 8 >> 24);
	    bt[2] = (byte) (i << 16 >> 24);
	    bt[3] = (byte) (i << 24 >> 24);
	    return bt;
	}  
	
	public static int toInt(byte[] buf, int i) {
	    // Reads big-endian from offset i to the end of the array, shifting 8 bits per byte:
	    // {1,2,3,4} from 0 gives 0x01020304, from 2 gives 0x0304; with more than four bytes the
	    // earliest ones are shifted out.
	    int r = 0;
	    for (int j = i; j < buf.length; j++) 
	    {
	    	r = r << 8;
	    	// Masking with 0xff stops a negative byte from sign-extending and filling the upper
	    	// bits.
	    	r = r | (buf[j] & 0x000000ff);
		}
	    return r;
	}
	
	/**
	 * 获取标准格式的当前时间
	 * @return
	 */
	public static String getCurrentFullTime() {
		return simpleDateFormat_NewsText.format(new Date());
	}
	
	/**
	 * 获取当前的小时数（24小时制）
	 * @return
	 */
	public static int getCurrentHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
	
	/**
	 * 从服务器得到的日期之中得到时分
	 * @param dateString
	 * @return
	 */
	public static String getHourAndMinite(String dateString) {
		String ret = "";
		if (dateString != null) {
			// Parsing with a ParsePosition does not throw; it returns null when the text does not
			// match the pattern shown above, and the result stays "".
			Date date = simpleDateFormat_US.parse(dateString, new ParsePosition(0));
			if (date != null)
				ret = simpleDateFormat_Hour_Minute.format(date);
		}
		return ret;
	}
	
	/**
	 * 从服务器得到的日期之中得到日期
	 * @param dateString
	 * @return
	 */
	public static String getNewsDate(String dateString) {
		String ret = "";
		if (dateString != null) {
			Date date = simpleDateFormat_US.parse(dateString, new ParsePosition(0));
			if (date != null)
				ret = simpleDateFormat_Month_Day.format(date);
		}
		return ret;
	}
	
	/**
	 * 从服务器获取的日期得到文字格式的日期
	 * @param dateString
	 * @return
	 */
	public static String getNewsTextTime(String dateString) {
		String ret = "";
		if (dateString != null) {
			Date date = simpleDateFormat_US.parse(dateString, new ParsePosition(0));
			if (date != null)
				ret = simpleDateFormat_NewsText.format(date);
		}
		return ret;
	}
	
	/**
	 * 由标准的日期得到日历表示法，日历可以得到一些日期属性
	 * @param sdf
	 * @param dateString
	 * @return 日历表示参数
	 */
	private static Calendar getCalendar(SimpleDateFormat sdf, String dateString) {
		if (sdf == null) {
			sdf = simpleDateFormat_US;
		}
		// Returns the formatter's own Calendar object rather than a new one, so callers read its
		// time right away. If the string does not parse, it keeps whatever time the formatter last
		// set.
		Calendar calendar = sdf.getCalendar();
		if (dateString != null) {
			Date date = sdf.parse(dateString, new ParsePosition(0));
			if (date != null) {
				calendar.setTime(date);
			}
		}
		return calendar;
	}
	
	/**
	 * 获取今天零时开始的计时
	 * @return
	 */
	public static long getTodayStartMillis() {
		// Today's local date plus " 00:00:00", parsed back with the matching full pattern, gives
		// the millis of local midnight.
		String format_zero = simpleDateFormat_YYYY_MM_DD.format(new Date()) + " 00:00:00";
		return getCalendar(simpleDateFormat_NewsText, format_zero).getTimeInMillis();
	}
	
	/**
	 * 由毫秒数得到小时点
	 * @param millis
	 * @return
	 */
	public static String getHourByMillis(long millis) {
		Date date = new Date(millis);
		return simpleDateFormat_Hour.format(date);
	}
	
	/**
	 * 由毫秒数得到日期
	 * @param millis
	 * @return
	 */
	public static String getDateByMillis(long millis) {
		Date date = new Date(millis);
		return simpleDateFormat_Month_Day.format(date);
	}
	
	/**
	 * 由毫秒数得到标准日期
	 * @param millis
	 * @return
	 */
	public static String getTimeByMillis(SimpleDateFormat sdf, long millis) {
		if (sdf == null) {
			sdf = simpleDateFormat_NewsText;
		}
		Date date = new Date(millis);
		return sdf.format(date);
	}
	
	/**
	 * 获取一个毫秒值的点整数
	 * @param millis
	 * @return
	 */
	public static long getHourPointMillis(long millis) {
		Date date = new Date(millis);
		// Truncates to the start of the hour: a time of 10:37:12 becomes 10:00:00 of the same day,
		// in local time.
		String format_hour = simpleDateFormat_YYYY_MM_DD_HH.format(date) + ":00:00";
		return getCalendar(simpleDateFormat_NewsText, format_hour).getTimeInMillis();
	}
	
	/**
	 * 将服务器获取的日期标准格式化成时间差
	 * @param dateString 
	 * @return
	 */
	public static String getLastTime(SimpleDateFormat sdf, String dateString){
		if (dateString != null) {
			long now_millis = Calendar.getInstance().getTimeInMillis();
			long lastTime = getCalendar(sdf, dateString).getTimeInMillis();
			// Only past times produce text. A parse result equal to or after now falls through to
			// the empty string.
			long timeOff = now_millis - lastTime;
			if (timeOff >0) {
				long secend = timeOff / (1000L);
				// Picks the largest unit that stays below its limit, each with its own suffix.
				// 45,000 ms gives 45 seconds, 90,000 ms gives 1 minute, 3 h 5 min gives 3 hours
				// and 30 h gives 1 day. Integer division truncates every count.
				if (secend < 60L) {
					return secend + "\ufffd\ufffd\u01f0";
				}
				if(secend >= 60L) {
					long min = timeOff / (1000L * 60);
					if (min < 60L) {
						return min + "\ufffd\ufffd\ufffd\ufffd\u01f0";
					}
					long hour = timeOff / (1000L*60*60);
					if (hour < 24L) {
						return hour + "\u0421\u02b1\u01f0";
					} else {
						long day = timeOff / (1000L*60*60*24);
						return day + "\ufffd\ufffd\u01f0";
					}
				}
			}
		}
		return "";
	}
	
	public static String getLastTime(String dateString) {
		// A null formatter makes getCalendar fall back to the server pattern in
		// simpleDateFormat_US.
		return getLastTime(null, dateString);
	}
	
	/**
	 * 隐藏输入法
	 * @param context
	 * @param v
	 */
	public static void hideInputMethod(Context context, View v){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Hiding is addressed through the view's window token, so v must be attached to a
			// window for the call to find it.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * 显示输入法
	 * @param context
	 * @param v
	 */
	public static void showInputMethodForQuery(Context context, View v){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(v, 0);
		}
	}
	
	/**
	 * 打开网页
	 * @param context
	 * @param uriString
	 */
	public static void openWeb(Context context, String uriString){
		if (uriString != null) {
			// isNetworkUrl accepts only http and https addresses; any other string is silently
			// ignored.
			if (URLUtil.isNetworkUrl(uriString)) {
				Uri uri = Uri.parse(uriString);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context such as
				// the application context.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				context.startActivity(it);
			}
		}
	}
	
	/**
	 * 打开本地播放器播放地址
	 * @param context
	 * @param playUrl
	 */
	public static void openVideoPlayer(Context context, String playUrl){
		if(playUrl != null) {
			// isValidUrl accepts more schemes than openWeb does, for example file and content
			// URLs. The address travels to VideoPlayerActivity as the intent's data.
			if (URLUtil.isValidUrl(playUrl)) {
				Uri uri = Uri.parse(playUrl);
				Intent intent = new Intent(context, VideoPlayerActivity.class);
				intent.setData(uri);
				context.startActivity(intent);
				// The play event is logged only after startActivity returns, so invalid or null
				// URLs are never counted.
				writeLog(context, "play_MV");
			}
		}
	}
	
	/**
	 * 到文件密面获取数据
	 * @param context
	 * @param fileName
	 * @param charset
	 * @return
	 */
	public static String getStringFromAssets(Context context,String fileName, String charset) {
		String json = "";
		InputStream is = null;
		BufferedReader in = null;
		try {
			is = context.getAssets().open(fileName);
			if (charset != null) {
				in = new BufferedReader(new InputStreamReader(is, charset));
			}else {
				in = new BufferedReader(new InputStreamReader(is));
			}
			String line;
			while ((line = in.readLine()) != null) {
				// Lines are joined without their line breaks. On an IOException the method returns
				// whatever was read so far, possibly "".
				json += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return json;
	}
	
	public static String getMD5String(String str) {
		return MD5.EncoderByMD5(str);
	}
	
	public static Date getFormatedDate(String date){
		// A new formatter is built for each call. Text that does not match "yyyy-MM-dd HH:mm:ss"
		// gives null after the stack trace is printed.
		DateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date parsedDate = null;
		try {
			parsedDate = formate.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return parsedDate;
	}
	/**
	 * 将日期格式化为 yyyy-MM-dd HH:mm:ss，日期为空时返回空串
	 * @param date
	 * @return
	 */
	public static String getFormatedString(Date date){
		String strDate = "";
		if(date == null){
			return strDate;
		}
		DateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		strDate = formate.format(date);
		return strDate;
	}
	/**
	 * 返回处理后的pulic_time
	 * @param postDate
	 * @return
	 */
	public static String getClearedTime(Date postDate){
		
		if(postDate == null){
			Log.e("post date is null", "post date is null");
			return "";
		}
		
		String formatedTimeStr = "";
		StringBuffer sb = new StringBuffer("");
		
		Date currentDate = new Date();
		Calendar postCalendar = Calendar.getInstance();
		postCalendar.setTime(postDate);
		long pTimeMillis = postCalendar.getTimeInMillis();
		int pDay = postCalendar.get(Calendar.DAY_OF_MONTH);
		int pHour = postCalendar.get(Calendar.HOUR_OF_DAY);
		int pMin = postCalendar.get(Calendar.MINUTE);
		
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTime(currentDate);
		long cTimeMillis = currentCalendar.getTimeInMillis();
		int cDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
		
		// 发布日期的后一天（在当月内循环）
		postCalendar.roll(Calendar.DAY_OF_MONTH, true);
		int dDay = postCalendar.get(Calendar.DAY_OF_MONTH);
		
		long timeDistance = cTimeMillis - pTimeMillis;
		
		// A post time equal to or after now is shown as "just now" rather than as a negative age.
		if(timeDistance <= 0){
			Log.e("###formate time error: ", "date is not correct");
			formatedTimeStr = "刚刚";
			return formatedTimeStr;
		}
			
		try{
			
			// True once 48 hours or more have passed; such posts show a month-day-time string
			// instead of relative text.
			boolean isTwoDayAgo = ((timeDistance / (2*24*60*60*1000L)) > 0);
			
			if(!isTwoDayAgo){

				// Within 48 hours, a matching day of month can only mean the same day. The text is
				// whole hours when at least one hour has passed, else whole minutes, else "just
				// now".
				if(pDay == cDay){
					
					int hours = (int) (timeDistance / (60*60*1000));
					if(hours >= 1){

						sb.append(hours);
						sb.append("小时前");
						formatedTimeStr = sb.toString();
					}else{
						int minutes = (int)(timeDistance / (60*1000));
						if(minutes >= 1){
							sb.append(minutes);
							sb.append("分钟前");
							formatedTimeStr = sb.toString();
						}else{
							sb.append("刚刚");
							formatedTimeStr = sb.toString();
						}
						
					}
				}
				
				// dDay is the day after the post. On a day other than the post's, if it is not
				// today, the post was two days back (also across a month's end); if it equals
				// today, it was yesterday. On the post's day the result stays as set above.
				if (pDay != cDay && dDay != cDay) {
					sb.append("前天");
					sb.append(" ");
					sb.append(pHour);
					sb.append(":");
					// Minutes 0 to 9 are zero-padded, so 23:05 stays "23:05". The hour is not
					// padded, so 9:30 shows as "9:30".
					if(pMin/10 == 0){
						sb.append("0"+pMin);
						
					}else{
						sb.append(pMin);
					}
					formatedTimeStr = sb.toString();
				} else if (dDay == cDay) {
					sb.append("昨天");
					sb.append(" ");
					sb.append(pHour);
					sb.append(":");
					if(pMin/10 == 0){
						sb.append("0"+pMin);
						
					}else{
						sb.append(pMin);
					}
					formatedTimeStr = sb.toString();
				}
			}else{
				formatedTimeStr = getDateStringWithoutYear(postDate);
			}
			
		}catch(Exception exception){
			Log.e("get formatted date error: ", "### date error: "+exception.getMessage());
			// Any exception while building the relative text falls back to the plain
			// month-day-time form.
			formatedTimeStr = getDateStringWithoutYear(postDate);
		}
		
		return formatedTimeStr;
	}
	
	public static String getDateStringWithoutYear(Date date){
		
		// Gives "MM-dd HH:mm", for example "03-07 09:05", in the default time zone.
		SimpleDateFormat sf = new SimpleDateFormat("MM-dd HH:mm");
		return sf.format(date);
	}

	/**
	 * 将参数以 &key=value 的形式拼接到url后面
	 * @param url
	 * @param params
	 * @return
	 */
	public static String getURLWithParams(String url, List<NameValuePair> params){
		StringBuffer sb = new StringBuffer(url);
		for(int i = 0, size = params.size(); i < size; i++){
			NameValuePair valuePair = params.get(i);
			String key = valuePair.getName();
			String value = valuePair.getValue();
			// Every pair, including the first, is prefixed with "&", so the url is expected to
			// carry its "?" and earlier parameters already. Keys and values are appended as given.
			// An empty list returns the url unchanged.
			sb.append("&");
			sb.append(key);
			sb.append("=");
			sb.append(value);
		}
		return sb.toString();
	}

	public static void setDialogText(View dialogView) {
		// 将字体颜色设置为白色
		if (dialogView instanceof ViewGroup) {
			ViewGroup parentLayout = (ViewGroup) dialogView;
			int count = parentLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = parentLayout.getChildAt(i);
				setDialogText(view);
			}
		} else if (dialogView instanceof TextView){
			((TextView)dialogView).setTextColor(Color.WHITE);
		}
		
	}
	
	public static void writeLog(Context context, String funid) {
		// Delegates to the LogManager instance obtained for this context, passing the function id
		// string as the event name.
		LogManager logManager = LogManager.getInstance(context);
		logManager.writeLog(funid);
	}
	
}
