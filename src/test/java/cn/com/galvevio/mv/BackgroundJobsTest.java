/*
 * Robolectric tests of work done behind the screens: the usage log on the card and its upload, the
 * memory and card picture caches with their cut and small variants, the account table helpers, and
 * MVUtils' time texts. Each test starts from AppTestCase's state. setUp also drops LogManager's
 * singleton so the log is built against the current card directory. Results are read through
 * CacheManager, card files and StubServers' hit counts and uploads.
 */
package cn.com.galvevio.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.com.galvevio.mv.business.center.BitmapCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.cache.LocalCacheManager;
import cn.com.galvevio.mv.cache.LogManager;
import cn.com.galvevio.mv.db.EntDatabaseHandler;
import cn.com.galvevio.mv.db.EntSQLiteHelper;
import cn.com.galvevio.mv.ui.HomeActivity;
import cn.com.galvevio.mv.util.MD5;
import cn.com.galvevio.mv.util.MVUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;

/** Jobs behind the screens: the usage log, the picture cache and the helpers no screen calls. */
public class BackgroundJobsTest extends AppTestCase {
	private Context context;
	private File log;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// a fresh process: the log's singleton would keep an earlier test's directories
		ReflectionHelpers.setStaticField(LogManager.class, "logManager", null);
		log = new File(Environment.getExternalStorageDirectory(), "sina/sinaMV/log/sina_mv_log.txt");
	}

	private String logText() throws Exception {
		// Read as ISO-8859-1 so every byte maps to one char, and no content can fail to decode.
		return new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
	}

	private void fillLog() throws Exception {
		try (FileWriter out = new FileWriter(log, true)) {
			// Pads to just over 30 KiB, flushing each line so log.length() keeps up; the tests
			// expect a log of this size to be uploaded and emptied at the next screen change.
			while (log.length() <= 30 * 1024) {
				out.write("padding line of an earlier session\n");
				out.flush();
			}
		}
	}

	@Test
	public void screensWriteTheUsageLogAndAFullLogIsUploadedAndEmptied() throws Exception {
		// A fixed device id, so the uuid field of the log line can be matched exactly.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000011");
		HomeActivity home = startHome();
		// Matches a whole line: bracketed time with zone offset, page id, a 15-character session
		// id in group 1, then device and app fields.
		Matcher line = Pattern.compile("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d [-+]\\d{4}\\] funid:main_page sid:(\\w{15}) uuid:860000000000011"
				+ " sysname:Android sysver:" + Pattern.quote(Build.VERSION.RELEASE) + " appver:1.0 appname:SinaMV\n").matcher(logText());
		assertTrue(logText(), line.find());
		String sid = line.group(1);
		assertTrue(logText().contains("funid:home_page sid:" + sid + " "));
		assertTrue(StubServers.logUploads().isEmpty());

		fillLog();
		home.getTabHost().setCurrentTab(1);
		// Switching tabs appends music_page to the full log, which then triggers one upload; the
		// wait also requires the file to be emptied afterwards.
		waitFor(() -> StubServers.logUploads().size() == 1 && log.length() == 0);
		Map<String, String> upload = StubServers.logUploads().get(0);
		assertEquals("YOUR_APP_KEY", upload.get("app_key"));
		assertEquals(sid, upload.get("file_name"));
		assertTrue(upload.get("log").startsWith("["));
		assertTrue(upload.get("log").contains("padding line of an earlier session\n"));
		assertTrue(upload.get("log").contains(" funid:music_page sid:" + sid + " "));

		// After the reset, new entries start an empty file: hot_mv_page is present and the
		// uploaded music_page line is gone.
		home.getTabHost().setCurrentTab(2);
		assertTrue(logText().contains("funid:hot_mv_page"));
		assertFalse(logText().contains("music_page"));
	}

	@Test
	public void usageLogNeedsACardAndAFailedUploadKeepsTheFile() throws Exception {
		// no card folder at all: the screens start and nothing is logged
		Environment.getExternalStorageDirectory().delete();
		startHome();
		assertFalse(log.exists());
		// Reset again so that, once the folder is recreated, the next start rebuilds its
		// directories.
		ReflectionHelpers.setStaticField(LogManager.class, "logManager", null);
		Environment.getExternalStorageDirectory().mkdirs();

		// With the card reported removed, nothing is logged even though the folder exists.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		HomeActivity home = startHome();
		assertFalse(log.exists());

		// Once mounted again, the same activity logs on its next tab change.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home.getTabHost().setCurrentTab(1);
		assertTrue(logText().contains("funid:music_page"));
		fillLog();
		// The next upload fails, so the file must keep both the earlier entries and the new ones.
		StubServers.failNext("/general/upload_mobile_log");
		home.getTabHost().setCurrentTab(2);
		LogManager logManager = LogManager.getInstance(context);
		// Waits on LogManager's private finish flag, because the file looks unchanged after a
		// failed upload.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(logManager, "finish"));
		assertEquals(1, StubServers.hits("/general/upload_mobile_log"));
		assertTrue(log.length() > 30 * 1024);
		assertTrue(logText().contains("funid:music_page"));
		assertTrue(logText().contains("funid:hot_mv_page"));
	}

	@Test
	public void aPictureFetchedOnceIsShownFromTheCardAfterTheMemoryCacheIsCleared() throws Exception {
		String url = "http://img.video.example/mv/1001_1.jpg";
		HomeActivity home = startHome();
		// The home screen's first list loads this picture: one request, and a card file named by
		// the url's MD5.
		waitFor(() -> CacheManager.getBitmapByUrl(url) != null);
		assertEquals(1, StubServers.hits("/mv/1001_1.jpg"));
		File card = new File(Environment.getExternalStorageDirectory(), "sina/sinaMV/" + MD5.EncoderByMD5(url));
		assertTrue(card.length() > 0);
		// a picture cached again replaces its file
		BitmapCenter.addBitmapToLocalCache(context, Files.readAllBytes(card.toPath()), url);
		assertTrue(card.length() > 0);

		// leaving the recommend tab clears the memory cache; the channel tab shows the same picture
		home.getTabHost().setCurrentTab(1);
		// The first wait shows the memory cache was emptied; the second shows the channel tab has
		// shown 1001 again and fetched 1002.
		waitFor(() -> CacheManager.getBitmapByUrl("http://img.video.example/mv/1006_1.jpg") == null);
		waitFor(() -> CacheManager.getBitmapByUrl(url) != null && StubServers.hits("/mv/1002_1.jpg") == 1);
		// Still one request, so 1001 came back from the card.
		assertEquals(1, StubServers.hits("/mv/1001_1.jpg"));
	}

	@Test
	public void accountTableInsertUpdateQueryDelete() {
		EntSQLiteHelper helper = new EntSQLiteHelper(context);
		ContentValues cv = new ContentValues();
		// ContentValues is reused, so the second row differs only in uid and also carries t1 and
		// mvfan.
		cv.put(EntSQLiteHelper.ACCOUNT_ROW_UID, "1900000001");
		cv.put(EntSQLiteHelper.ACCOUNT_ROW_TOKEN, "t1");
		cv.put(EntSQLiteHelper.ACCOUNT_ROW_SCREEN_NAME, "mvfan");
		EntDatabaseHandler.insertRecords(helper, EntSQLiteHelper.TABLE_ACCOUNT, cv);
		cv.put(EntSQLiteHelper.ACCOUNT_ROW_UID, "1900000002");
		EntDatabaseHandler.insertRecords(helper, EntSQLiteHelper.TABLE_ACCOUNT, cv);
		ContentValues token = new ContentValues();
		token.put(EntSQLiteHelper.ACCOUNT_ROW_TOKEN, "t2");
		EntDatabaseHandler.updateRecords(helper, EntSQLiteHelper.TABLE_ACCOUNT, token, "account_uid=?", new String[] { "1900000001" });

		// Ordered by account_uid: 1900000001, with id 1 and the updated token t2, comes first,
		// then 1900000002 still holding t1.
		Cursor c = EntDatabaseHandler.getCursor(helper, EntSQLiteHelper.TABLE_ACCOUNT, false,
				new String[] { "id", "account_uid", "access_token" }, null, null, null, null, "account_uid", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		assertEquals("t2", c.getString(2));
		c.moveToNext();
		assertEquals("1900000002", c.getString(1));
		assertEquals("t1", c.getString(2));
		c.close();

		EntDatabaseHandler.deleteRecords(helper, EntSQLiteHelper.TABLE_ACCOUNT, "account_uid=?", new String[] { "1900000001" });
		// After the delete only the second row remains, queried here by raw SQL on weibo_account.
		c = EntDatabaseHandler.getCursorBySql(helper, "SELECT screen_name FROM weibo_account WHERE account_uid=?", new String[] { "1900000002" });
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("mvfan", c.getString(0));
		c.close();
		c = EntDatabaseHandler.getCursorBySql(helper, "SELECT * FROM weibo_account", null);
		assertEquals(1, c.getCount());
		c.close();
		EntDatabaseHandler.closeDatabase();
	}

	@Test
	public void squareCutAndSmallVariantsOfACachedPicture() {
		String wide = "http://img.video.example/mv/1003_1.jpg";
		String tall = "http://img.video.example/star/103.jpg";
		// nothing cached yet: the picture (160x120) is fetched for the caller's callback
		final Object[] fetched = new Object[1];
		// The result goes into an array cell because a lambda may capture only effectively final
		// locals.
		assertNull(BitmapCenter.getCuttedImageBitmap(context, wide, data -> fetched[0] = data.getDataSet()));
		waitFor(() -> fetched[0] != null);
		BitmapCenter.addCuttedBitmapToCache(context, (byte[]) fetched[0], wide);
		Bitmap cut = BitmapCenter.getCuttedImageBitmap(context, wide, null);
		// The square cut takes the shorter side: 160x120 becomes 120x120.
		assertEquals(120, cut.getWidth());
		assertEquals(120, cut.getHeight());
		// the full picture is not mistaken for its cut
		assertEquals(160, BitmapCenter.getImageBitmap(context, wide, null).getWidth());
		assertTrue(new LocalCacheManager(context).isLocalCuttedImgExists(wide));

		Bitmap bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		BitmapCenter.addSmallBitmapToCache(context, out.toByteArray(), tall);
		// The small variant of 400x800 is 50x100, one eighth on each side.
		assertEquals(50, BitmapCenter.getSmallImageBitmap(context, tall, null).getWidth());
		assertEquals(100, BitmapCenter.getSmallImageBitmap(context, tall, null).getHeight());

		// once the memory cache is cleared, each variant comes from the card without a request
		CacheManager.cleanImageCache();
		assertEquals(120, BitmapCenter.getCuttedImageBitmapFromLocalDire(context, wide, null).getHeight());
		CacheManager.cleanImageCache();
		// The cut of tall is 400x400, the shorter side of the 400x800 original, and star/103 is
		// never requested, so it is built from what addSmallBitmapToCache stored.
		Bitmap square = BitmapCenter.getCuttedImageBitmap(context, tall, null);
		assertEquals(400, square.getWidth());
		assertEquals(400, square.getHeight());
		CacheManager.cleanImageCache();
		assertEquals(50, BitmapCenter.getSmallImageBitmap(context, tall, null).getWidth());
		assertEquals(1, StubServers.hits("/mv/1003_1.jpg"));
		assertEquals(0, StubServers.hits("/star/103.jpg"));
	}

	@Test
	public void timeTexts() throws Exception {
		SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = full.parse("2013-02-20 09:05:07");
		// Uses the full pattern, and null gives ""; the three other helpers return "" for this
		// input.
		assertEquals("2013-02-20 09:05:07", MVUtils.getFormatedString(date));
		assertEquals("", MVUtils.getFormatedString(null));
		assertEquals("", MVUtils.getHourAndMinite("2013-02-20 12:24:22"));
		assertEquals("", MVUtils.getNewsDate("2013-02-20 12:24:22"));
		assertEquals("", MVUtils.getNewsTextTime("2013-02-20 12:24:22"));

		assertEquals("", MVUtils.getClearedTime(null));
		long now = System.currentTimeMillis();
		// A time in the future counts as 刚刚.
		assertEquals("刚刚", MVUtils.getClearedTime(new Date(now + 60000)));
		// Anything older than 48 hours, including this 2013 date, falls back to MM-dd HH:mm in the
		// default zone.
		assertEquals("02-20 09:05", MVUtils.getClearedTime(date));
		assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(now - 49 * 3600000L)), MVUtils.getClearedTime(new Date(now - 49 * 3600000L)));
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// 23:05 of the previous calendar day reads 昨天 with the time.
		midnight.add(Calendar.MINUTE, -55);
		assertEquals("昨天 23:05", MVUtils.getClearedTime(midnight.getTime()));
		midnight.add(Calendar.DAY_OF_MONTH, -1);
		// The 前天 check runs only when that time is under 48 hours old and today is not the 1st;
		// the 1st is covered below with its own zone.
		if (now - midnight.getTimeInMillis() < 48 * 3600000L && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != 1) {
			assertEquals("前天 23:05", MVUtils.getClearedTime(midnight.getTime()));
		}
		// the relative texts of the same day, when the day is old enough to hold them
		Calendar day = Calendar.getInstance();
		// Before 02:00, going 119 minutes back would cross midnight, so the same-day texts are
		// checked only from 02:00; 119 minutes rounds down to 1小时前.
		if (day.get(Calendar.HOUR_OF_DAY) >= 2) {
			assertEquals("1小时前", MVUtils.getClearedTime(new Date(now - 119 * 60000L)));
			// 5½ minutes rounds down to 5分钟前, and 30 seconds is still 刚刚.
			assertEquals("5分钟前", MVUtils.getClearedTime(new Date(now - 5 * 60000L - 30000L)));
			assertEquals("刚刚", MVUtils.getClearedTime(new Date(now - 30000L)));
		}

		// across a month's end: a zone whose clock reads the nearest 1st, 12:00, and then the day before
		Calendar first = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Picks the nearest 1st of a month in UTC: after the 15th the next month's, otherwise this
		// month's.
		if (first.get(Calendar.DAY_OF_MONTH) > 15) {
			first.add(Calendar.MONTH, 1);
		}
		first.set(Calendar.DAY_OF_MONTH, 1);
		first.set(Calendar.HOUR_OF_DAY, 12);
		TimeZone zone = TimeZone.getDefault();
		try {
			// An offset equal to the gap from now to that 1st at 12 UTC makes the local clock read
			// the 1st at 12 o'clock without touching system time. For example, now 20 Jan 08:30
			// UTC gives 1 Feb 12:30 UTC, an offset of 12 days 4 hours.
			TimeZone.setDefault(new SimpleTimeZone((int) (first.getTimeInMillis() - System.currentTimeMillis()), "first"));
			Calendar post = Calendar.getInstance();
			// Two local days back from the 1st lands in the previous month, for example 30 Jan
			// after 1 Feb, and must still read 前天.
			post.add(Calendar.DAY_OF_MONTH, -2);
			post.set(Calendar.HOUR_OF_DAY, 23);
			post.set(Calendar.MINUTE, 5);
			assertEquals("前天 23:05", MVUtils.getClearedTime(post.getTime()));
			// One day less of offset makes the clock read the previous month's last day near noon,
			// so 2 hours 1 minute back stays on that day and gives 2小时前.
			TimeZone.setDefault(new SimpleTimeZone((int) (first.getTimeInMillis() - System.currentTimeMillis()) - 24 * 3600000, "last"));
			assertEquals("2小时前", MVUtils.getClearedTime(new Date(System.currentTimeMillis() - 2 * 3600000L - 60000L)));
		} finally {
			// The default zone is process-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}
}
