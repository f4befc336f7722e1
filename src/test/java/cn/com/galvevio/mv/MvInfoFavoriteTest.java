/*
 * Checks the MV screen and the favourites tab against StubServers. It covers what MvInfoActivity
 * shows for an MvItem, the intents its buttons start, favourite adds with and without a login, and
 * the favourites list's pages, removal and reloads. Items come from mv, which derives the picture,
 * page and ipad URLs from the id; logins are saved straight through WeiboCenter with a token that
 * StubServers issued. FavCenter's new-fav flag links the two screens: an add sets it and loading
 * the favourites tab clears it, which decides whether coming back to the tab reloads.
 */
package cn.com.galvevio.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.bean.WeiboLoginBean;
import cn.com.galvevio.mv.business.center.FavCenter;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.ui.FavoriteActivity;
import cn.com.galvevio.mv.ui.HomeActivity;
import cn.com.galvevio.mv.ui.MvInfoActivity;
import cn.com.galvevio.mv.ui.ShareActivity;
import cn.com.galvevio.mv.ui.SingerInfoActivity;
import cn.com.galvevio.mv.ui.VideoPlayerActivity;
import cn.com.galvevio.mv.ui.WeiboLoginActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/** The MV screen (MvInfoActivity) and the favourites tab (FavoriteActivity). */
public class MvInfoFavoriteTest extends AppTestCase {
	/**
	 * Favourite request path, counted to show whether an add or a removal reached the server.
	 */
	private static final String FAV = "/load/subscribe.php";
	/**
	 * Hot-lists path; a single hit across several MV screens shows the lists are cached.
	 */
	private static final String HOT = "/533/2012/0302/4.json";

	private static MvItem mv(String id, String title, String singer, String starId, String time) {
		MvItem item = new MvItem();
		item.id = id;
		item.title = title;
		item.singerName = singer;
		item.starId = starId;
		item.timeLength = time;
		// For id 1001 this gives .../mv/1001_1.jpg and .../ipad/1001.mp4; the player checks expect
		// the ipad URL as the intent's data.
		item.pic = "http://img.video.example/mv/" + id + "_1.jpg";
		item.playLink = "http://video.example/mv/" + id + ".html";
		item.ipadUrl = "http://v.video.example/ipad/" + id + ".mp4";
		return item;
	}

	private static MvInfoActivity openMv(MvItem item) {
		// The item travels as the serializable "mvItem" extra, the same key the list screens use
		// when they open this screen.
		return Robolectric.buildActivity(MvInfoActivity.class, new Intent().putExtra("mvItem", item)).setup().get();
	}

	/** Logs in as the Weibo login does: a token from the stand-in, kept by WeiboCenter. */
	private static void login(String uid) {
		WeiboLoginBean bean = new WeiboLoginBean();
		bean.uid = uid;
		// The token comes from StubServers for this uid, and saving it through WeiboCenter is what
		// the screens then treat as logged in.
		bean.access_token = StubServers.issueToken(uid);
		bean.expires_in = 3600;
		WeiboCenter.saveLoginInfo(RuntimeEnvironment.getApplication(), bean);
	}

	/** Presses the MV screen's favourite button and waits for its toast. */
	private static String addFav(MvInfoActivity screen) {
		// Reset first so the wait ends on this press's own toast, whose text is returned.
		ShadowToast.reset();
		screen.findViewById(R.id.mvinfo_fav_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static boolean newFavFlag() {
		return FavCenter.hasNewFavFlag(RuntimeEnvironment.getApplication());
	}

	private static FavoriteActivity favTab(HomeActivity home) {
		home.getTabHost().setCurrentTab(3);
		return (FavoriteActivity) home.getCurrentActivity();
	}

	/** Titles of the list's shown MV rows, in order. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Reads the laid-out children, not fresh adapter views, so only rows on screen count; a
		// footer row is skipped because its item layout is hidden.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.mvinfo_item_layout).getVisibility() == View.VISIBLE) {
				titles.add(((TextView) row.findViewById(R.id.mvinfo_item_mvname)).getText().toString());
			}
		}
		return titles;
	}

	private static View row(ListView list, int i) {
		// A child index equals the adapter position only while the list is at its top, as these
		// short lists are.
		return list.getChildAt(i);
	}

	private static String startedClass(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Null when nothing was started, which is the case the singer check expects for an empty
		// starId.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void mvScreenShowsTheMvAndOneHotListAndOpensPlayerAndSinger() throws Exception {
		MvInfoActivity screen = openMv(mv("1001", "夜航星光下的旅人", "林子墨与友人", "101", "3725000"));
		// An eight-character title shows as its first five characters plus "...", and a
		// six-character singer name as its first three plus "..".
		assertEquals("夜航星光下...", ((TextView) screen.findViewById(R.id.app_title)).getText().toString());
		assertEquals("林子墨..", ((TextView) screen.findViewById(R.id.mvinfo_singername)).getText().toString());
		// 3725000 ms is 3725 s: 1 hour, 2 minutes, 5 seconds.
		assertEquals("1小时2分5秒", ((TextView) screen.findViewById(R.id.mvinfo_timelenght)).getText().toString());
		final ImageView pic = (ImageView) screen.findViewById(R.id.mvinfo_singer_pic);
		final ListView list = (ListView) screen.findViewById(R.id.mvinfo_list);
		waitFor(() -> titles(list).size() > 0 && pic.getDrawable() instanceof BitmapDrawable);
		assertEquals(160, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		// the related list is one of the catalog's hot lists
		JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), "UTF-8"));
		// Maps each id to its title across every singer's MVs, then turns each hot list of ids
		// into titles; the shown list must equal one of them in order, whichever list the screen
		// picked.
		Map<String, String> names = new HashMap<String, String>();
		JSONArray singers = catalog.getJSONArray("singers");
		for (int i = 0; i < singers.length(); i++) {
			JSONArray mvs = singers.getJSONObject(i).getJSONArray("mvs");
			for (int j = 0; j < mvs.length(); j++) {
				names.put(mvs.getJSONObject(j).getString("id"), mvs.getJSONObject(j).getString("title"));
			}
		}
		List<List<String>> hotLists = new ArrayList<List<String>>();
		JSONObject hot = catalog.getJSONObject("hot");
		for (Iterator<String> it = hot.keys(); it.hasNext();) {
			JSONArray ids = hot.getJSONArray(it.next());
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < ids.length(); i++) {
				titles.add(names.get(ids.getString(i)));
			}
			hotLists.add(titles);
		}
		assertTrue(titles(list).toString(), hotLists.contains(titles(list)));

		// Pressing the picture plays the MV's ipad URL; pressing the name area opens the singer
		// screen with the starId.
		pic.performClick();
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://v.video.example/ipad/1001.mp4", play.getDataString());
		screen.findViewById(R.id.mvinfo_name_layout).performClick();
		Intent singer = shadowOf(screen).getNextStartedActivity();
		assertEquals(SingerInfoActivity.class.getName(), singer.getComponent().getClassName());
		assertEquals("101", singer.getStringExtra("starId"));
	}

	@Test
	public void mvScreenKeepsShortTextsNeedsASingerIdAndReusesTheHotList() {
		MvInfoActivity first = openMv(mv("1005", "晴天的信晴天的", "苏晴苏晴", "102", "3605000"));
		final ListView list = (ListView) first.findViewById(R.id.mvinfo_list);
		waitFor(() -> titles(list).size() > 0);
		// A seven-character title and a four-character name stay whole; 3605000 ms is 1 hour, 0
		// minutes, 5 seconds, and the zero minutes are left out.
		assertEquals("晴天的信晴天的", ((TextView) first.findViewById(R.id.app_title)).getText().toString());
		assertEquals("苏晴苏晴", ((TextView) first.findViewById(R.id.mvinfo_singername)).getText().toString());
		assertEquals("1小时5秒", ((TextView) first.findViewById(R.id.mvinfo_timelenght)).getText().toString());

		MvInfoActivity second = openMv(mv("1008", "燃烧的河流", "星河乐队", "", ""));
		// An empty time length shows "0", and with an empty starId the name area starts nothing.
		assertEquals("0", ((TextView) second.findViewById(R.id.mvinfo_timelenght)).getText().toString());
		second.findViewById(R.id.mvinfo_name_layout).performClick();
		assertNull(startedClass(second));
		// the hot lists come from the cache now: shown at once, no second request
		assertEquals(1, StubServers.hits(HOT));
		// The second screen's list is already filled, with no wait.
		assertTrue(((ListView) second.findViewById(R.id.mvinfo_list)).getAdapter().getCount() > 0);
	}

	@Test
	public void favButtonAddsTheMvOnceAndSetsTheNewFavFlag() {
		login("1900000001");
		MvInfoActivity screen = openMv(mv("1001", "夜航星光", "林子墨", "101", "245000"));
		assertEquals("成功添加到收藏", addFav(screen));
		// Only the first add sets the flag: after it is cleared by hand, the repeated add gets the
		// already-added toast and leaves the flag false.
		assertTrue(newFavFlag());
		FavCenter.setNewFavFlag(RuntimeEnvironment.getApplication(), false);
		assertEquals("已收藏，无需重复添加", addFav(screen));
		assertFalse(newFavFlag());
	}

	@Test
	public void favButtonWithoutLoginLogsInFirstAndAddsOnlyAfterRESULT_OK() {
		MvInfoActivity screen = openMv(mv("1002", "旧城以北", "林子墨", "101", "231000"));
		// Waits till the screen's own hot-list request has gone out before pressing the favourite
		// button.
		waitFor(() -> StubServers.hits(HOT) > 0);
		screen.findViewById(R.id.mvinfo_fav_btn).performClick();
		Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(WeiboLoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen is started for a result with hasCallback set, so it reports back to
		// this screen.
		assertTrue(login.getBooleanExtra("hasCallback", false));
		shadowOf(screen).receiveResult(login, Activity.RESULT_CANCELED, null);

		screen.findViewById(R.id.mvinfo_fav_btn).performClick();
		login = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The login is saved before the OK result arrives, so the add that follows has a token.
		login("1900000001");
		ShadowToast.reset();
		shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
		waitFor(() -> "成功添加到收藏".equals(ShadowToast.getTextOfLatestToast()));
		// Only one favourite request in all, so the cancelled login added nothing.
		assertEquals(1, StubServers.hits(FAV));
	}

	@Test
	public void shareButtonOpensShareWithTheMv() {
		MvInfoActivity screen = openMv(mv("1013", "千叶之歌", "千叶遥", "106", "200000"));
		screen.findViewById(R.id.mvinfo_share_btn).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The share screen gets the same MvItem under "mvItem".
		assertEquals("1013", ((MvItem) share.getSerializableExtra("mvItem")).id);
	}

	@Test
	public void favouritesTabListsThePagesAndOpensPlayerAndMvScreen() {
		login("1900000001");
		for (int i = 1; i <= 4; i++) {
			// Adds ids 1001 to 1004, titled 曲1 to 曲4, in that order.
			addFav(openMv(mv("100" + i, "曲" + i, "林子墨", "101", "245000")));
		}
		FavoriteActivity fav = favTab(startHome());
		final ListView list = (ListView) fav.findViewById(R.id.fav_list_view);
		waitFor(() -> titles(list).size() == 3);
		// The first page holds three, newest first, so the last one added comes at the top.
		assertEquals(List.of("曲4", "曲3", "曲2"), titles(list));
		assertEquals("林子墨", ((TextView) row(list, 0).findViewById(R.id.mvinfo_item_singername)).getText().toString());
		final ImageView pic = (ImageView) row(list, 0).findViewById(R.id.mvinfo_item_pic);
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 160);
		waitFor(() -> CacheManager.getBitmapByUrl("http://img.video.example/mv/1003_1.jpg") != null);
		rebindBeforePictureArrives(list, 0, 1, R.id.mvinfo_item_pic, "http://img.video.example/mv/1004_1.jpg");
		// Row 3 is the footer after the three-row page.
		View more = row(list, 3).findViewById(R.id.more_layout);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitFor(() -> titles(list).size() == 4);
		// The second page adds 曲1, and with the adapter then counting four rows there is no footer
		// left.
		assertEquals(4, list.getAdapter().getCount());

		// Row 1 is 曲3, id 1003, so the player gets 1003's ipad URL.
		list.performItemClick(row(list, 1), 1, 1);
		Intent play = shadowOf(fav).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://v.video.example/ipad/1003.mp4", play.getDataString());
		// The info button of row 2 opens the MV screen for 曲2.
		row(list, 2).findViewById(R.id.mvinfo_info_btn).performClick();
		Intent info = shadowOf(fav).getNextStartedActivity();
		assertEquals(MvInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("曲2", ((MvItem) info.getSerializableExtra("mvItem")).title);
	}

	@Test
	public void removeButtonCancelsTheFavouriteAndReloads() {
		login("1900000001");
		addFav(openMv(mv("1001", "夜航星光", "林子墨", "101", "245000")));
		addFav(openMv(mv("1005", "晴天的信", "苏晴", "102", "236000")));
		FavoriteActivity fav = favTab(startHome());
		final ListView list = (ListView) fav.findViewById(R.id.fav_list_view);
		waitFor(() -> titles(list).size() == 2);
		// This button switches the rows into remove mode, where the info button removes the
		// favourite instead of opening the MV.
		fav.findViewById(R.id.app_setting_btn).performClick();
		waitFor(() -> true);
		// Row 0 is the newest favourite, 晴天的信; removing it reloads the list down to the other one.
		row(list, 0).findViewById(R.id.mvinfo_info_btn).performClick();
		waitFor(() -> titles(list).equals(List.of("夜航星光")));
		// back to info: the button opens the MV screen again
		fav.findViewById(R.id.app_setting_btn).performClick();
		waitFor(() -> true);
		row(list, 0).findViewById(R.id.mvinfo_info_btn).performClick();
		assertEquals(MvInfoActivity.class.getName(), startedClass(fav));
	}

	@Test
	public void favouritesWithoutLoginShowNoneAndRefuseToRemove() {
		FavoriteActivity fav = favTab(startHome());
		// Without a login the tab shows its empty notice and opens no loading dialog.
		assertEquals(View.VISIBLE, fav.findViewById(R.id.fav_nofav).getVisibility());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		login("1900000001");
		addFav(openMv(mv("1001", "夜航星光", "林子墨", "101", "245000")));
		fav = favTab(startHome());
		final ListView list = (ListView) fav.findViewById(R.id.fav_list_view);
		waitFor(() -> titles(list).size() == 1);
		// The logout comes after the list has loaded, so the row is still there to press.
		WeiboCenter.logoutWeibo(RuntimeEnvironment.getApplication());
		fav.findViewById(R.id.app_setting_btn).performClick();
		waitFor(() -> true);
		int hits = StubServers.hits(FAV);
		row(list, 0).findViewById(R.id.mvinfo_info_btn).performClick();
		assertEquals("执行删除操作前请先使用微博账号登录", ShadowToast.getTextOfLatestToast());
		// Removal without a login only shows a toast and sends no favourite request.
		assertEquals(hits, StubServers.hits(FAV));
	}

	@Test
	public void backToFavouritesReloadsOnlyAfterAnAdd() {
		login("1900000001");
		addFav(openMv(mv("1001", "夜航星光", "林子墨", "101", "245000")));
		HomeActivity home = startHome();
		final ListView list = (ListView) favTab(home).findViewById(R.id.fav_list_view);
		waitFor(() -> titles(list).size() == 1);
		// Loading the tab cleared the flag that the earlier add set.
		assertFalse(newFavFlag());
		int dialogs = ShadowDialog.getShownDialogs().size();
		home.getTabHost().setCurrentTab(0);
		favTab(home);
		// With the flag clear, coming back to the tab shows no new dialog, which the test takes as
		// no reload.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		home.getTabHost().setCurrentTab(0);
		addFav(openMv(mv("1005", "晴天的信", "苏晴", "102", "236000")));
		// After an add the flag is set, so coming back reloads: the new favourite heads the list
		// and the flag is cleared again.
		assertTrue(newFavFlag());
		favTab(home);
		waitFor(() -> titles(list).size() == 2);
		assertEquals("晴天的信", titles(list).get(0));
		assertFalse(newFavFlag());
	}
}
