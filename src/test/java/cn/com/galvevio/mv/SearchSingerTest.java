/*
 * Drives the search tab and the singer screen. openSearch reaches the search screen through home
 * tab 4, and search types a key and presses one of the two buttons. waitForRows polls the adapter
 * count, which includes the "more" footer. row builds a fresh view from the adapter, so it
 * reflects the adapter's current data rather than what is laid out. The singer screen is built
 * directly from an intent carrying a starId. The Weibo tests store a login through WeiboCenter,
 * using a token from StubServers.issueToken or a plain string, before or during the follow flow.
 */
package cn.com.galvevio.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.mv.bean.WeiboLoginBean;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.ui.HomeActivity;
import cn.com.galvevio.mv.ui.SearchActivity;
import cn.com.galvevio.mv.ui.SingerInfoActivity;
import cn.com.galvevio.mv.ui.VideoPlayerActivity;
import cn.com.galvevio.mv.ui.WeiboLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/**
 * Search of MVs and singers, the singer screen and following a singer on Weibo, driven from their
 * screens against the stand-ins.
 */
public class SearchSingerTest extends AppTestCase {
	/**
	 * Prefix of the singer cache keys. A full key adds the id and "?page=1", for example
	 * "101?page=1".
	 */
	private static final String SINGER_URL = "http://mv.video.galvevio.com.cn/api/singer/sid_";

	private static SearchActivity openSearch() {
		HomeActivity home = startHome();
		// Tab 4 must be the search screen, or the cast fails.
		home.getTabHost().setCurrentTab(4);
		return (SearchActivity) home.getCurrentActivity();
	}

	private static void search(Activity search, String key, int button) {
		((TextView) search.findViewById(R.id.search_key)).setText(key);
		search.findViewById(button).performClick();
	}

	/** Waits for the list to show count rows, "more" footer included. */
	private static ListView waitForRows(Activity activity, int listId, int count) {
		ListView list = (ListView) activity.findViewById(listId);
		// The adapter is checked for null because the list may not have one yet when polling
		// starts.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private static View row(ListView list, int position) {
		// Passing null as convertView makes the adapter inflate a new row, so nothing depends on
		// which children the list has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the "more" footer, the last row. */
	private static void more(ListView list) {
		row(list, list.getAdapter().getCount() - 1).findViewById(R.id.more_layout).performClick();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void searchMvsByChineseKeyPagesAndPlays() {
		SearchActivity search = openSearch();
		search(search, "子墨", R.id.search_music_btn);
		ListView list = waitForRows(search, R.id.search_list, 4);
		assertEquals("夜航星光", text(row(list, 0), R.id.mvinfo_item_mvname));
		assertEquals("林子墨", text(row(list, 0), R.id.mvinfo_item_singername));
		// an empty key leaves the MV results in their mode: "more" and taps stay MVs
		search(search, "", R.id.search_singer_btn);
		// After "more", the count stays 4 but position 3 turns from the footer into an MV row,
		// which means the second page was loaded into the MV results.
		more(list);
		waitFor(() -> list.getAdapter().getCount() == 4 && list.getAdapter().getView(3, null, list)
				.findViewById(R.id.mvinfo_item_layout).getVisibility() == View.VISIBLE);
		assertEquals("风吹过的站台", text(row(list, 3), R.id.mvinfo_item_mvname));
		// This drains any intent started earlier, so the next call returns the one from the tap.
		nextStarted();
		list.performItemClick(row(list, 1), 1, 1);
		Intent player = nextStarted();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("http://v.video.example/ipad/1002.mp4", player.getDataString());
	}

	@Test
	public void searchSingersPagesAndOpensSinger() {
		SearchActivity search = openSearch();
		search(search, "乐", R.id.search_singer_btn);
		ListView list = waitForRows(search, R.id.search_list, 4);
		View first = row(list, 0);
		assertEquals("星河乐队", text(first, R.id.search_singername));
		assertEquals("2", text(first, R.id.search_mvcount));
		ImageView pic = (ImageView) first.findViewById(R.id.search_singer_pic);
		// The wait needs both the row's bitmap and the cached picture for star 105, so the
		// download and the cache write have both finished.
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable
				&& CacheManager.getBitmapByUrl("http://img.video.example/star/105.jpg") != null);
		rebindBeforePictureArrives(list, 0, 1, R.id.search_singer_pic, "http://img.video.example/star/103.jpg");
		// a failed page is asked for again, and the footer bound anew shows no spinner
		StubServers.failNext("/api/star/");
		View footer = row(list, 3);
		footer.findViewById(R.id.more_layout).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The same footer view is passed back as convertView, so the check sees what rebinding
		// does to a view that had been showing the spinner.
		list.getAdapter().getView(3, footer, list);
		assertEquals(View.GONE, footer.findViewById(R.id.more_progressbar).getVisibility());
		more(list);
		waitFor(() -> list.getAdapter().getCount() == 4 && list.getAdapter().getView(3, null, list)
				.findViewById(R.id.singer_info_layout).getVisibility() == View.VISIBLE);
		assertEquals("崔乐然", text(row(list, 3), R.id.search_singername));
		nextStarted();
		list.performItemClick(row(list, 1), 1, 1);
		Intent singer = nextStarted();
		assertEquals(SingerInfoActivity.class.getName(), singer.getComponent().getClassName());
		// The star id reaches SingerInfoActivity as a String extra, not a number.
		assertEquals("105", singer.getStringExtra("starId"));
	}

	@Test
	public void emptyKeyAsksForKeyAndSendsNothing() {
		SearchActivity search = openSearch();
		search(search, "", R.id.search_music_btn);
		assertEquals(search.getString(R.string.error_key_empty), ShadowToast.getTextOfLatestToast());
		// The first empty search already showed a toast, so the second must add exactly one more.
		int toasts = ShadowToast.shownToastCount();
		search(search, "", R.id.search_singer_btn);
		waitFor(() -> true);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// Neither search path was requested, so an empty key stops before any network call.
		assertEquals(0, StubServers.hits("/api/music/") + StubServers.hits("/api/star/"));
	}

	private static SingerInfoActivity openSinger(String starId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingerInfoActivity.class);
		intent.putExtra("starId", starId);
		// setup takes the activity through create, start and resume, which starts its first page
		// load.
		return Robolectric.buildActivity(SingerInfoActivity.class, intent).setup().get();
	}

	@Test
	public void singerScreenShowsSingerPagesCachesAndPlays() {
		SingerInfoActivity singer = openSinger("101");
		ListView list = waitForRows(singer, R.id.singer_mvlist, 4);
		assertEquals("林子墨", ((TextView) singer.findViewById(R.id.singer_singername)).getText().toString());
		// The count line reports 4 songs for singer 101.
		assertEquals("有歌曲: 4首", ((TextView) singer.findViewById(R.id.singer_mvcount)).getText().toString());
		ImageView pic = (ImageView) singer.findViewById(R.id.singer_singer_pic);
		waitFor(() -> CacheManager.getBitmapByUrl("http://img.video.example/star/101.jpg") != null);
		assertTrue(pic.getDrawable() instanceof BitmapDrawable);
		// The first page is cached under the prefix plus "101?page=1".
		assertNotNull(CacheManager.getUIDataByUrl(SINGER_URL + "101?page=1"));
		// a second visit is served from the cache
		SingerInfoActivity again = openSinger("101");
		waitForRows(again, R.id.singer_mvlist, 4);
		// Still one hit after the second screen loaded its rows, so the second visit read the
		// cache.
		assertEquals(1, StubServers.hits("/api/singer/sid_101"));
		more(list);
		waitFor(() -> list.getAdapter().getCount() == 4 && list.getAdapter().getView(3, null, list)
				.findViewById(R.id.mvinfo_item_layout).getVisibility() == View.VISIBLE);
		assertEquals("风吹过的站台", text(row(list, 3), R.id.mvinfo_item_mvname));
		nextStarted();
		// Position 3 is the MV from the second page, which has id 1004.
		list.performItemClick(row(list, 3), 3, 3);
		assertEquals("http://v.video.example/ipad/1004.mp4", nextStarted().getDataString());
		// "more" leaves the cached first page as served
		ListView third = (ListView) openSinger("101").findViewById(R.id.singer_mvlist);
		assertEquals(4, third.getAdapter().getCount());
		// The third screen shows three cached rows plus a visible footer, so loading page two did
		// not overwrite the cached first page.
		assertEquals(View.VISIBLE, row(third, 3).findViewById(R.id.more_layout).getVisibility());
	}

	@Test
	public void unknownSingerLeavesScreenEmptyWithServerMessage() {
		SingerInfoActivity singer = openSinger("999");
		waitFor(() -> "没有这个歌手".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((TextView) singer.findViewById(R.id.singer_singername)).getText().toString());
		assertEquals(0, ((ListView) singer.findViewById(R.id.singer_mvlist)).getAdapter().getCount());
		// A singer the server reports as unknown is not written to the cache.
		assertNull(CacheManager.getUIDataByUrl(SINGER_URL + "999?page=1"));
	}

	private static void login(String token) {
		WeiboLoginBean bean = new WeiboLoginBean();
		bean.access_token = token;
		bean.uid = "1900000001";
		bean.expires_in = 157679999L;
		WeiboCenter.saveLoginInfo(RuntimeEnvironment.getApplication(), bean);
	}

	@Test
	public void followAsksLoginThenFollowsAndTellsRepeat() {
		SingerInfoActivity singer = openSinger("101");
		View weibo = singer.findViewById(R.id.singer_weibo_btn);
		waitFor(() -> weibo.getVisibility() == View.VISIBLE);
		weibo.performClick();
		ShadowActivity shadow = shadowOf(singer);
		// Without a stored login the button opens the login screen for a result, with hasCallback
		// set, and sends no follow request.
		ShadowActivity.IntentForResult forLogin = shadow.getNextStartedActivityForResult();
		assertEquals(WeiboLoginActivity.class.getName(), forLogin.intent.getComponent().getClassName());
		assertTrue(forLogin.intent.getBooleanExtra("hasCallback", false));
		assertEquals(0, StubServers.hits("/2/friendships/create.json"));

		login(StubServers.issueToken("1900000001"));
		// Delivering RESULT_OK after the login is saved makes the screen send the follow request
		// on its own.
		shadow.receiveResult(forLogin.intent, Activity.RESULT_OK, null);
		waitFor(() -> singer.getString(R.string.focus_success).equals(ShadowToast.getTextOfLatestToast()));
		weibo.performClick();
		waitFor(() -> "无需重复关注".equals(ShadowToast.getTextOfLatestToast()));
		// Two requests were sent: the one after login and the repeated click, which the server
		// answers with the "no need to follow again" message.
		assertEquals(2, StubServers.hits("/2/friendships/create.json"));
	}

	@Test
	public void followFailureToastsFailure() {
		login("expired");
		SingerInfoActivity singer = openSinger("101");
		View weibo = singer.findViewById(R.id.singer_weibo_btn);
		waitFor(() -> weibo.getVisibility() == View.VISIBLE);
		weibo.performClick();
		waitFor(() -> singer.getString(R.string.focus_failure).equals(ShadowToast.getTextOfLatestToast()));
		// With a stored but rejected token, the failure is shown as a toast and no login screen is
		// opened.
		assertNull(shadowOf(singer).getNextStartedActivityForResult());
	}

	@Test
	public void singerWithoutWeiboHidesButtonAndSkipsUnplayableMv() {
		SingerInfoActivity band = openSinger("107");
		// The server lists two songs but only one row appears and there is no footer, so one MV is
		// left out of the list.
		ListView list = waitForRows(band, R.id.singer_mvlist, 1);
		assertEquals("深海之歌", text(row(list, 0), R.id.mvinfo_item_mvname));
		assertEquals("有歌曲: 2首", ((TextView) band.findViewById(R.id.singer_mvcount)).getText().toString());
		assertFalse(band.findViewById(R.id.singer_weibo_btn).getVisibility() == View.VISIBLE);
	}
}
