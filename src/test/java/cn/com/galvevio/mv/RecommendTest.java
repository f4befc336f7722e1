/*
 * Exercises the recommend tab of the home screen: the poster header, the MV rows, the reuse of
 * cached lists when the server is down, pull to refresh, poster swipes and taps, and row clicks.
 * Each test calls start first, which stores the screen and its recommend ListView in fields. The
 * helpers poster, markedDot, swipe and pull all read that list, so they fail if start has not run.
 * Touches are sent as synthetic MotionEvents, and the screens the app opens are read back one at a
 * time from Robolectric's record of started activities.
 */
package cn.com.galvevio.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.mv.adapter.RecommendListAdapter;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.ui.HomeActivity;
import cn.com.galvevio.mv.ui.MvInfoActivity;
import cn.com.galvevio.mv.ui.SettingActivity;
import cn.com.galvevio.mv.ui.VideoPlayerActivity;
import cn.com.galvevio.mv.util.MD5;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

public class RecommendTest extends AppTestCase {
	/**
	 * Address of the MV list, which holds six items. It is a key for CacheManager, and its MD5 is
	 * the name of the cache file made old further down.
	 */
	private static final String LIST = "http://video.galvevio.com.cn/533/2012/0301/3.json";
	/**
	 * Address of the poster list, which holds three items, read the same way as LIST.
	 */
	private static final String FOCUS = "http://video.galvevio.com.cn/533/2012/0301/2.json";

	private HomeActivity home;
	private ListView list;

	/** Starts the home screen; with wait, until the recommend tab shows its poster and six MVs. */
	private void start(boolean wait) {
		home = startHome();
		list = (ListView) home.getCurrentActivity().findViewById(R.id.recommend_list);
		if (wait) {
			// A count of 8 is the pull-to-refresh header at position 0, the poster at 1 and six MV
			// rows. The offline test expects 2 when only the two headers remain.
			waitFor(() -> list.getAdapter().getCount() == 8);
			// The condition is always true, but the call still goes through waitFor, so pending
			// work gets a turn before the callers read child views.
			waitFor(() -> true);
		}
	}

	private View poster() {
		return list.getChildAt(1);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static boolean isPicture(Drawable drawable) {
		// A drawable counts as a picture only if it is a bitmap exactly 160 pixels wide. Any other
		// drawable or width fails, which is how the waits tell a loaded image from whatever was
		// shown before.
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 160;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same and metaState is 0. recycle returns the event to
		// the pool, so it must not be used after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger put down at x and lifted at toX; the same x is a tap. */
	private static void swipe(View view, float x, float toX) {
		// Only x changes and y is fixed at 50. For example, 200 to 60 moves left and shows the
		// next poster, 60 to 200 shows the previous one, and 100 to 100 is a tap.
		touch(view, MotionEvent.ACTION_DOWN, x, 50);
		touch(view, MotionEvent.ACTION_UP, toX, 50);
	}

	private void pull() {
		// The drag goes from y 10 to 360 in two moves. The wait comes before the lift so queued UI
		// work runs while the finger is still down.
		touch(list, MotionEvent.ACTION_DOWN, 100, 10);
		touch(list, MotionEvent.ACTION_MOVE, 100, 200);
		touch(list, MotionEvent.ACTION_MOVE, 100, 360);
		waitFor(() -> true);
		touch(list, MotionEvent.ACTION_UP, 100, 360);
	}

	private static Intent nextStarted() {
		// Each call removes one intent from the recorded queue and returns null when none is left.
		// A test can therefore call it once to drop an older intent before reading a new one.
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The index of the marked dot among the poster's dots. */
	private int markedDot() {
		// Marking is recognised by the resource the dot's drawable came from. The assertion inside
		// the loop fails if two dots are marked, and -1 means no dot is marked.
		LinearLayout dots = (LinearLayout) poster().findViewById(R.id.recommend_tabs_layout);
		int marked = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.btn_focus_selected) {
				assertEquals(-1, marked);
				marked = i;
			}
		}
		return marked;
	}

	@Test
	public void showsPostersAndRecommendedMvs() {
		start(true);
		View poster = poster();
		assertEquals("月光小夜曲", text(poster, R.id.recommend_mv_name));
		assertEquals("苏晴", text(poster, R.id.recommend_singer_name));
		// There is one dot per poster, so three dots for the three poster items.
		assertEquals(3, ((LinearLayout) poster.findViewById(R.id.recommend_tabs_layout)).getChildCount());
		assertEquals(0, markedDot());
		ImageSwitcher switcher = (ImageSwitcher) poster.findViewById(R.id.recommend_img_switcher);
		waitFor(() -> isPicture(((ImageView) switcher.getCurrentView()).getDrawable()));
		View row = list.getChildAt(2);
		assertEquals("夜航星光", text(row, R.id.mvinfo_item_mvname));
		assertEquals("林子墨", text(row, R.id.mvinfo_item_singername));
		ImageView picture = (ImageView) row.findViewById(R.id.mvinfo_item_pic);
		waitFor(() -> isPicture(picture.getDrawable()));
		// Position 3 is the second MV row, because rows start after the two headers.
		assertEquals("晴天的信", text(list.getChildAt(3), R.id.mvinfo_item_mvname));

		// titles of twelve characters or more keep nine, shorter ones stay whole
		RecommendListAdapter adapter = (RecommendListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Worked example: the twelve-character title becomes its first nine characters plus "...",
		// and the eleven-character title comes back unchanged.
		assertEquals("一二三四五六七八九...", adapter.getMvName("一二三四五六七八九十壹贰"));
		assertEquals("一二三四五六七八九十壹", adapter.getMvName("一二三四五六七八九十壹"));
	}

	@Test
	public void startsOfflineFromTheCacheWhileFresh() {
		start(true);
		// The first start must have filled both cache entries before the server goes down.
		assertEquals(6, ((List<?>) CacheManager.getUIDataByUrl(LIST).getDataSet()).size());
		assertEquals(3, ((List<?>) CacheManager.getUIDataByUrl(FOCUS).getDataSet()).size());
		StubServers.setDown(true);
		CacheManager.cleanImageCache();
		start(false);
		// The count is checked without waiting, so the cached lists have to be in place as soon as
		// the screen has started.
		assertEquals(8, list.getAdapter().getCount());
		waitFor(() -> true);
		assertEquals("苏晴", text(poster(), R.id.recommend_singer_name));
		assertEquals("夜航星光", text(list.getChildAt(2), R.id.mvinfo_item_mvname));

		// files older than a day are not used: the server is asked, and unreachable it leaves the list empty
		File dir = new File(Environment.getExternalStorageDirectory(), "sina/sinaMV");
		// The file times are set to 25 hours ago, which is just past the one-day limit.
		long old = System.currentTimeMillis() - 25 * 3600 * 1000L;
		assertTrue(new File(dir, MD5.EncoderByMD5(LIST)).setLastModified(old));
		assertTrue(new File(dir, MD5.EncoderByMD5(FOCUS)).setLastModified(old));
		CacheManager.cleanImageCache();
		start(false);
		// Two hits on the MV list path means one from the first start and one from this restart,
		// which fails and shows a toast.
		waitFor(() -> StubServers.hits("/533/2012/0301/3.json") == 2 && ShadowToast.getTextOfLatestToast() != null);
		waitFor(() -> true);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void pullReloadsBothListsAndKeepsThemWhenUnreachable() {
		start(true);
		TextView state = (TextView) list.findViewById(R.id.pull_to_refresh_text);
		TextView updated = (TextView) list.findViewById(R.id.pull_to_refresh_updated_at);
		pull();
		// Right after the lift the header shows the refreshing text, before any reply has been
		// handled.
		assertEquals("正在刷新...", state.getText().toString());
		waitFor(() -> state.getText().toString().equals("下拉刷新"));
		// One request to each path came from the start and one from the pull.
		assertEquals(2, StubServers.hits("/533/2012/0301/3.json"));
		assertEquals(2, StubServers.hits("/533/2012/0301/2.json"));
		assertTrue(updated.getText().toString().startsWith("更新于："));
		assertEquals(View.VISIBLE, updated.getVisibility());
		assertEquals(8, list.getAdapter().getCount());

		// unreachable: the refresh ends after the MV list, and the shown list stays
		StubServers.setDown(true);
		pull();
		waitFor(() -> state.getText().toString().equals("下拉刷新"));
		// With the server down the MV list path rises to 3 while the poster path stays at 2, so
		// the poster list is never asked for.
		assertEquals(3, StubServers.hits("/533/2012/0301/3.json"));
		assertEquals(2, StubServers.hits("/533/2012/0301/2.json"));
		waitFor(() -> true);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("夜航星光", text(list.getChildAt(2), R.id.mvinfo_item_mvname));
	}

	@Test
	public void postersSwipeAndOpenPlayerOrInfo() {
		start(true);
		View switcher = poster().findViewById(R.id.recommend_img_switcher);
		// Poster 0 to 1 here, back to 0, then 1 and 2, and a third left swipe wraps round from 2
		// to 0.
		swipe(switcher, 200, 60);
		assertEquals("旧城以北", text(poster(), R.id.recommend_mv_name));
		assertEquals("林子墨", text(poster(), R.id.recommend_singer_name));
		assertEquals(1, markedDot());
		swipe(switcher, 60, 200);
		assertEquals("月光小夜曲", text(poster(), R.id.recommend_mv_name));
		assertEquals("苏晴", text(poster(), R.id.recommend_singer_name));
		assertEquals(0, markedDot());
		swipe(switcher, 200, 60);
		swipe(switcher, 200, 60);
		assertEquals("公路之歌", text(poster(), R.id.recommend_mv_name));
		assertEquals(2, markedDot());
		swipe(switcher, 200, 60);
		assertEquals("月光小夜曲", text(poster(), R.id.recommend_mv_name));
		assertEquals(0, markedDot());
		// This swipe leaves poster 1 shown, so the tap below opens its video.
		swipe(switcher, 200, 60);

		swipe(switcher, 100, 100);
		Intent play = nextStarted();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://v.video.example/ipad/1002.mp4", play.getDataString());
		// The play button starts the same video URL as tapping the picture.
		poster().findViewById(R.id.recommend_play_btn).performClick();
		assertEquals("http://v.video.example/ipad/1002.mp4", nextStarted().getDataString());
		poster().findViewById(R.id.recommend_name_layout).performClick();
		Intent info = nextStarted();
		assertEquals(MvInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("1002", ((MvItem) info.getSerializableExtra("mvItem")).id);

		// fewer posters after the second was shown: the first is shown again
		RecommendListAdapter adapter = (RecommendListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The new poster list has one item, the poster that was at index 1. Index 1 is out of
		// range, so the index falls back to 0, which now shows that same item.
		adapter.updateFocusData(List.of((MvItem) info.getSerializableExtra("mvItem")));
		adapter.notifyDataSetChanged();
		waitFor(() -> true);
		assertEquals("旧城以北", text(poster(), R.id.recommend_mv_name));
		assertEquals(0, markedDot());
	}

	@Test
	public void rowsOpenPlayerOrInfoAndTitleOpensSettings() {
		start(true);
		// Item clicks use adapter positions, and position 3 is the second MV row.
		list.performItemClick(list.getChildAt(3), 3, 3);
		Intent play = nextStarted();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://v.video.example/ipad/1005.mp4", play.getDataString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		// A click on the poster header position starts nothing, so the queue is empty.
		assertNull(nextStarted());
		list.getChildAt(2).findViewById(R.id.mvinfo_info_btn).performClick();
		Intent info = nextStarted();
		assertEquals(MvInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("1001", ((MvItem) info.getSerializableExtra("mvItem")).id);
		// The settings button lives on the current tab activity, not on the list.
		home.getCurrentActivity().findViewById(R.id.app_setting_btn).performClick();
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
