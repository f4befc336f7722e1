/*
 * Drives the channel and hot tabs of a started HomeActivity against StubServers. It checks the
 * rows their lists bind, which button backgrounds show as selected, and how many requests each
 * path sends. The helpers rows, more and click read a list by binding every adapter position
 * afresh. The pressing helpers then press a footer or a button and wait till the bound text
 * changes or a toast appears, so each step sees the list after its load has finished. Toasts are
 * reset before every press so that an older toast cannot end the wait early.
 */
package cn.com.galvevio.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.ui.HomeActivity;
import cn.com.galvevio.mv.ui.MvInfoActivity;
import cn.com.galvevio.mv.ui.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/** The channel tab (MusicActivity) and the hot tab (HotMvActivity), driven from HomeActivity. */
public class ChannelHotTest extends AppTestCase {

	/**
	 * Each call starts a new HomeActivity and switches its tab host, so index 1 gives the channel
	 * tab and 2 the hot tab; the returned activity is the tab's child, not HomeActivity itself.
	 */
	private Activity tab(int index) {
		HomeActivity home = startHome();
		home.getTabHost().setCurrentTab(index);
		return home.getCurrentActivity();
	}

	/** The titles of the list's rows as the adapter binds them, "+" for a shown footer. */
	private static String rows(ListView list) {
		// Binds a fresh view for every adapter position instead of reading the laid-out children,
		// so rows off screen count too. A row adds its title and a space when its item layout is
		// visible, adds '+' when only its footer layout is visible, and otherwise adds nothing.
		// Trim drops the last space, so three titles and a footer give "A B C +" and an empty
		// adapter gives "".
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.mvinfo_item_layout).getVisibility() == View.VISIBLE) {
				text.append(((TextView) row.findViewById(R.id.mvinfo_item_mvname)).getText()).append(' ');
			} else if (row.findViewById(R.id.more_layout).getVisibility() == View.VISIBLE) {
				text.append('+');
			}
		}
		return text.toString().trim();
	}

	/** Clicks the footer row and waits till the list changes or a toast tells of a failure. */
	private static void more(ListView list) {
		String before = rows(list);
		ShadowToast.reset();
		// The footer is the adapter's last position; pressing a freshly bound, unattached copy
		// works only because the adapter sets the footer's click handling while binding.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.more_layout).performClick();
		// Ends on either outcome: changed rows for a page that loaded, or a toast for one that
		// failed and left the rows as they were.
		waitFor(() -> !rows(list).equals(before) || ShadowToast.getTextOfLatestToast() != null);
	}

	private static void click(Activity activity, int id, ListView list) {
		String before = rows(list);
		ShadowToast.reset();
		activity.findViewById(id).performClick();
		waitFor(() -> !rows(list).equals(before) || ShadowToast.getTextOfLatestToast() != null);
	}

	private static int background(Activity activity, int id) {
		// Reads which drawable resource the button's background was made from, which is how these
		// tests tell a selected button from a plain one.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void channelFiltersKeepTheOtherGroup() {
		Activity music = tab(1);
		ListView list = (ListView) music.findViewById(R.id.music_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The unfiltered first page has three titles and a footer for more.
		assertEquals("夜航星光 旧城以北 半山听雨 +", rows(list));
		waitFor(() -> CacheManager.getBitmapByUrl("http://img.video.example/mv/1002_1.jpg") != null);
		rebindBeforePictureArrives(list, 0, 1, R.id.mvinfo_item_pic, "http://img.video.example/mv/1001_1.jpg");

		// An area choice replaces the list with that filter's rows, here three with no footer.
		click(music, R.id.music_area_oumei, list);
		assertEquals(R.drawable.btn_channel_middle_selected, background(music, R.id.music_area_oumei));
		assertEquals("午夜列车 蓝色海岸 公路之歌", rows(list));
		click(music, R.id.music_type_f, list);
		assertEquals(R.drawable.btn_channel_middle_selected, background(music, R.id.music_type_f));
		assertEquals("午夜列车 蓝色海岸", rows(list));
		// Choosing another area moves the selection within the area group only: the old area
		// button goes back to its plain background while the type choice stays selected, and this
		// pair has no rows.
		click(music, R.id.music_area_qita, list);
		assertEquals(R.drawable.btn_channel_right_selected2, background(music, R.id.music_area_qita));
		assertEquals(R.drawable.btn_channel_middle_bg, background(music, R.id.music_area_oumei));
		assertEquals(R.drawable.btn_channel_middle_selected, background(music, R.id.music_type_f));
		assertEquals("", rows(list));
		click(music, R.id.music_type_g, list);
		assertEquals(R.drawable.btn_channel_right_selected, background(music, R.id.music_type_g));
		assertEquals(R.drawable.btn_channel_middle_bg, background(music, R.id.music_type_f));
		// 1015 has no ipad url and is left out
		assertEquals("深海之歌", rows(list));
		// The type change under the new area sends exactly one request for that area and type
		// path.
		assertEquals(1, StubServers.hits("/api/music/ar_other/ty_G"));
	}

	@Test
	public void morePagesAppendRetryAFailedPageAndEndWithoutFooter() {
		Activity music = tab(1);
		ListView list = (ListView) music.findViewById(R.id.music_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// Page 2 adds three titles after the first three and keeps the footer.
		more(list);
		assertEquals("夜航星光 旧城以北 半山听雨 风吹过的站台 晴天的信 月光小夜曲 +", rows(list));

		StubServers.failNext("/api/music");
		// After failNext the next music request fails: a toast appears and the rows, footer
		// included, stay as they were, so the same page can be asked for again.
		more(list);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertEquals("夜航星光 旧城以北 半山听雨 风吹过的站台 晴天的信 月光小夜曲 +", rows(list));
		more(list);
		// The retry brings page 3 in place, so the failed page was not counted as loaded.
		assertEquals("夜航星光 旧城以北 半山听雨 风吹过的站台 晴天的信 月光小夜曲 纸飞机 燃烧的河流 北纬三十度 +", rows(list));
		// At most five more pages are asked for, stopping once the footer is gone; the cap keeps a
		// footer that never goes away from looping forever. The end state holds sixteen titles and
		// no footer.
		for (int i = 0; i < 5 && rows(list).endsWith("+"); i++) {
			more(list);
		}
		assertEquals("夜航星光 旧城以北 半山听雨 风吹过的站台 晴天的信 月光小夜曲 纸飞机 燃烧的河流 北纬三十度 "
				+ "午夜列车 蓝色海岸 公路之歌 樱花信笺 夏日汽水 深海之歌 初雪之约", rows(list));

		// a filter starts again from its first page
		click(music, R.id.music_area_oumei, list);
		assertEquals("午夜列车 蓝色海岸 公路之歌", rows(list));
		// the cached first page is kept as served, and "more" adds page 2 once
		click(music, R.id.music_area_huayu, list);
		// Going to another filter and back drops page 2: the list shows the first page again with
		// its footer, and one more press adds page 2 a single time, six titles rather than nine.
		more(list);
		click(music, R.id.music_area_oumei, list);
		click(music, R.id.music_area_huayu, list);
		assertEquals("夜航星光 旧城以北 半山听雨 +", rows(list));
		more(list);
		assertEquals("夜航星光 旧城以北 半山听雨 风吹过的站台 晴天的信 月光小夜曲 +", rows(list));
	}

	@Test
	public void failedLoadEmptiesTheListAndTheNextLoadFillsIt() {
		StubServers.failNext("/api/music");
		// The very first music request fails, so the tab opens to a toast and an empty list with
		// no footer either, after exactly one request.
		Activity music = tab(1);
		ListView list = (ListView) music.findViewById(R.id.music_list);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(1, StubServers.hits("/api/music"));
		assertEquals(0, list.getAdapter().getCount());

		click(music, R.id.music_area_huayu, list);
		assertEquals("夜航星光 旧城以北 半山听雨 +", rows(list));
		// A failed load under a filter also clears the rows that were shown before it.
		StubServers.failNext("/api/music/ar_cn/ty_M");
		click(music, R.id.music_type_m, list);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void hotRankingsAndHotListsByType() {
		Activity hot = tab(2);
		ListView list = (ListView) hot.findViewById(R.id.hot_list);
		TextView title = (TextView) hot.findViewById(R.id.hot_type_title);
		View picker = hot.findViewById(R.id.hot_type_layout);
		ImageView arrow = (ImageView) hot.findViewById(R.id.hot_arr_img);
		// the stand-in reads the title as GBK: another encoding finds no ranking
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The hot tab opens on a ranking of five titles with no footer.
		assertEquals("晴天的信 夜航星光 燃烧的河流 旧城以北 月光小夜曲", rows(list));
		assertEquals("华语", title.getText().toString().trim());

		// The type button toggles the picker: the first press shows it with the down arrow, the
		// second hides it with the up arrow.
		hot.findViewById(R.id.hot_type_btn).performClick();
		assertEquals(View.VISIBLE, picker.getVisibility());
		assertEquals(R.drawable.pic_arr_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		hot.findViewById(R.id.hot_type_btn).performClick();
		assertEquals(View.INVISIBLE, picker.getVisibility());
		assertEquals(R.drawable.pic_arr_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());

		// Picking a type sets the title, hides the picker and loads that type's rows.
		choose(hot, list, 2);
		assertEquals("日韩", title.getText().toString().trim());
		assertEquals(View.INVISIBLE, picker.getVisibility());
		assertEquals("樱花信笺 初雪之约 夏日汽水", rows(list));
		choose(hot, list, 3);
		assertEquals("MTV", title.getText().toString().trim());
		assertEquals("旧城以北 月光小夜曲 深海之歌", rows(list));
		// the hot lists come once and are kept
		choose(hot, list, 6);
		assertEquals("韩国", title.getText().toString().trim());
		assertEquals("初雪之约", rows(list));
		// Four loads in all, the opening ranking and three picks, reach the servers only three
		// times: two ranking requests and a single hot-list request, so one pick is served from
		// the hot lists already kept.
		assertEquals(1, StubServers.hits("/533/2012/0302/4.json"));
		assertEquals(2, StubServers.hits("/api/music/get_rank"));
	}

	private static void choose(Activity hot, ListView list, int position) {
		hot.findViewById(R.id.hot_type_btn).performClick();
		ListView types = (ListView) hot.findViewById(R.id.hot_type_list);
		String before = rows(list);
		// Picks by binding the picker's row at position and pressing its button. The wait checks
		// only for changed rows, with no toast check, so the pick must give rows that differ from
		// the current ones.
		types.getAdapter().getView(position, null, types).findViewById(R.id.hot_type_item_btn).performClick();
		waitFor(() -> !rows(list).equals(before));
	}

	@Test
	public void rowsPlayTheirMvAndInfoOpensMvInfo() {
		Activity music = tab(1);
		ListView list = (ListView) music.findViewById(R.id.music_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// Position 1 on the channel tab's first page is 旧城以北, and its player intent carries that
		// MV's ipad URL, 1002.mp4, as data.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://v.video.example/ipad/1002.mp4", play.getDataString());

		// getParent answers here through the HostShadows Activity shadow, which returns the
		// mParent field that the tab host's activity manager set.
		HomeActivity home = (HomeActivity) music.getParent();
		home.getTabHost().setCurrentTab(2);
		Activity hot = home.getCurrentActivity();
		ListView hotList = (ListView) hot.findViewById(R.id.hot_list);
		waitFor(() -> hotList.getAdapter().getCount() > 0);
		hotList.performItemClick(hotList.getAdapter().getView(0, null, hotList), 0, 0);
		play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://v.video.example/ipad/1005.mp4", play.getDataString());
		// The info button on hot row 2 opens the MV screen with that row's MvItem as the
		// serializable "mvItem" extra.
		hotList.getAdapter().getView(2, null, hotList).findViewById(R.id.mvinfo_info_btn).performClick();
		Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MvInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("1008", ((MvItem) info.getSerializableExtra("mvItem")).id);
	}
}
