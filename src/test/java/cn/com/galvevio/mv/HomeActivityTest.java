/*
 * Starts HomeActivity under Robolectric against StubServers and checks its tabs and what happens
 * around them. That covers the five tab activities and their icons, the broadcast sent on leaving
 * the recommend tab, the version check with its notification, the settings question and the
 * put-off preference, the sweep of old cache files, and the back-key question. Notices are read
 * back from the NotificationManager shadow by HomeActivity.UPDATE_NOTIFY_CODE. Version checks are
 * awaited through AsyncTask's serial executor, so the assertions run only after the check has been
 * answered.
 */
package cn.com.galvevio.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.galvevio.mv.bean.VersionInfo;
import cn.com.galvevio.mv.db.SharedPreferenceData;
import cn.com.galvevio.mv.ui.FavoriteActivity;
import cn.com.galvevio.mv.ui.HomeActivity;
import cn.com.galvevio.mv.ui.HotMvActivity;
import cn.com.galvevio.mv.ui.MusicActivity;
import cn.com.galvevio.mv.ui.RecommendActivity;
import cn.com.galvevio.mv.ui.SearchActivity;
import cn.com.galvevio.mv.ui.SettingActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

public class HomeActivityTest extends AppTestCase {

	/**
	 * Path of the version request; its hit count shows whether a start asked the server at all.
	 */
	private static final String VERSION_PATH = "/js/5/20120406/24.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The system notification service, whose shadow holds each notice HomeActivity posts.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void fiveTabsEachRunTheirActivityAndShowTheChosenIcon() {
		HomeActivity home = startHome();
		assertEquals(5, home.getTabWidget().getTabCount());
		Class<?>[] screens = { RecommendActivity.class, MusicActivity.class, HotMvActivity.class,
				FavoriteActivity.class, SearchActivity.class };
		int[] selected = { R.drawable.tab_home_selected, R.drawable.tab_music_selected, R.drawable.tab_hot_selected,
				R.drawable.tab_fav_selected, R.drawable.tab_search_selected };
		int[] unselected = { R.drawable.tab_home_unselected, R.drawable.tab_music_unselected,
				R.drawable.tab_hot_unselected, R.drawable.tab_fav_unselected, R.drawable.tab_search_unselected };
		// the recommend tab is current from the start, so it comes last
		for (int k = 1; k <= screens.length; k++) {
			// k % 5 maps k = 1, 2, 3, 4, 5 to tabs 1, 2, 3, 4, 0.
			int i = k % screens.length;
			home.getTabHost().setCurrentTab(i);
			Activity tab = home.getCurrentActivity();
			assertEquals(screens[i], tab.getClass());
			assertEquals(home, tab.getParent());
			// Only the chosen tab's icon shows its selected drawable; the other four must each
			// show their unselected one.
			for (int j = 0; j < screens.length; j++) {
				ImageView icon = (ImageView) home.getTabWidget().getChildTabViewAt(j).findViewById(R.id.icon);
				assertEquals(j == i ? selected[j] : unselected[j], shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void leavingTheRecommendTabPutsItsListBackToTheFirstRow() {
		HomeActivity home = startHome();
		final ListView list = (ListView) home.getCurrentActivity().findViewById(R.id.recommend_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
		// Moves the list off its first row so that the reset can be seen.
		list.setSelection(5);
		waitFor(() -> list.getSelectedItemPosition() == 5);

		home.getTabHost().setCurrentTab(2);
		waitFor(() -> true);
		// Leaving the recommend tab sends one reset broadcast and puts its list back on row 0.
		assertEquals(0, list.getSelectedItemPosition());
		assertEquals(1, resetBroadcasts());

		// a change between other tabs sends nothing
		home.getTabHost().setCurrentTab(3);
		// Counts are cumulative, so an unchanged 1 means the move from tab 2 to 3 sent no
		// broadcast.
		waitFor(() -> true);
		assertEquals(1, resetBroadcasts());
	}

	@Test
	public void newVersionNoticeLeadsToTheUpdateQuestionAndPuttingItOffSilencesIt() {
		// Builds HomeActivity through a controller so that the notice's intent can later be handed
		// to this same instance with newIntent.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		waitFor(() -> notice() != null);
		Notification notice = notice();
		assertEquals("版本号： 2.0", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// the notice's intent comes back to the running HomeActivity, which opens the settings
		controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
		// The newIntent call made HomeActivity start SettingActivity, carrying the VersionInfo
		// from the notice.
		Intent setting = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
		assertEquals("2.0", ((VersionInfo) setting.getSerializableExtra("versionInfo")).version);

		// Starting SettingActivity with that intent shows the update question at once and takes
		// the notice away.
		Robolectric.buildActivity(SettingActivity.class, setting).setup();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本： 2.0，是否更新？", shadowOf(question).getMessage().toString());
		assertNull("the notice is taken away", notice());

		// 以后再说: the next start posts no notice for 2.0
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button stores the put-off; the next start still asks the server, as
		// startHomeAndCheckVersion asserts, yet posts no notice.
		waitFor(() -> true);
		startHomeAndCheckVersion();
		assertNull(notice());
	}

	@Test
	public void noticeRules() {
		// the app's own version
		StubServers.setVersion("1.0", 0, null);
		// With the server reporting 1.0 there is nothing newer, so no notice is posted.
		startHomeAndCheckVersion();
		assertNull(notice());
		// reset returns the server to the 2.0 answer that the next cases rely on.
		StubServers.reset();

		// a put-off that has run out
		putOff("2.0_" + (System.currentTimeMillis() - 1000));
		// A put-off is stored as the version, an underscore, then the time it ends in
		// milliseconds; one that ended a second ago no longer silences 2.0.
		startHomeAndCheckVersion();
		assertNotNull(notice());
		// Clears the notice so the next case's assertNotNull sees only its own.
		notifications.cancelAll();

		// a put-off of another version
		putOff("1.9_" + (System.currentTimeMillis() + 100000000));
		// A put-off for 1.9 that runs for about 28 more hours does not cover 2.0.
		startHomeAndCheckVersion();
		assertNotNull(notice());

		// started with a version from the notice: opens the settings and asks the server nothing
		StubServers.reset();
		// The reset above also zeroed the hit counts, so the zero asserted below covers only this
		// start.
		VersionInfo version = new VersionInfo();
		version.version = "2.0";
		version.url = "http://m.mvapp.example/update.apk";
		Intent intent = new Intent(app, HomeActivity.class).putExtra("versionInfo", version);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		waitFor(() -> true);
		assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, StubServers.hits(VERSION_PATH));
	}

	@Test
	public void startDeletesCacheFilesOlderThanTwoDays() throws Exception {
		// The folder under external storage that the start sweeps.
		File dir = new File(Environment.getExternalStorageDirectory(), "sina/sinaMV");
		dir.mkdirs();
		long day = 24L * 3600 * 1000;
		long now = System.currentTimeMillis();
		// old is one minute past two days and young one minute short of it, so the cut-off lies
		// between them; the directory five days old must survive, so directories are kept.
		File old = file(dir, "old", now - 2 * day - 60000);
		File young = file(dir, "young", now - 2 * day + 60000);
		File oldDir = new File(dir, "olddir");
		oldDir.mkdirs();
		oldDir.setLastModified(now - 5 * day);

		startHome();
		assertFalse(old.exists());
		assertTrue(young.exists());
		assertTrue(oldDir.exists());
	}

	@Test
	public void backKeyOnEachTabAsksOnTheTabHostCancelStaysOkQuits() {
		HomeActivity home = startHome();
		for (int i = 0; i < 5; i++) {
			home.getTabHost().setCurrentTab(i);
			// the tab's loading dialog, while up, would take the key itself
			waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
			// Cancel closes the question and leaves both HomeActivity and the current tab running.
			AlertDialog question = pressBack(home);
			assertEquals(app.getString(R.string.closs_app_message), shadowOf(question).getTitle().toString());
			assertSame(home, ((ContextWrapper) question.getContext()).getBaseContext());
			question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor(() -> true);
			assertFalse(question.isShowing());
			assertFalse(home.isFinishing());
			assertFalse(home.getCurrentActivity().isFinishing());
		}
		// OK on the last tab's question finishes the current tab.
		pressBack(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// (Robolectric's finish() marks the tab alone; on a device the tab host finishes with it)
		assertTrue(home.getCurrentActivity().isFinishing());
	}

	private static AlertDialog pressBack(HomeActivity home) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The down event must be consumed; the up event's result is not checked.
		assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// The question must be a new dialog, not one left over from an earlier press, and it must
		// be showing.
		assertTrue(question != before && question.isShowing());
		return question;
	}

	/** Starts HomeActivity and runs the main looper until its version check has answered. */
	private static void startHomeAndCheckVersion() {
		startHome();
		// AsyncTask.execute runs tasks one after another, so this one ends after the version check
		AtomicBoolean done = new AtomicBoolean();
		// Queued behind the version check on the same serial executor, this marker task can only
		// run once that check has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		waitFor(() -> true);
		// Fails if the start skipped the version request.
		assertTrue(StubServers.hits(VERSION_PATH) > 0);
	}

	private Notification notice() {
		// Null when no notice with HomeActivity's update code is posted.
		return shadowOf(notifications).getNotification(HomeActivity.UPDATE_NOTIFY_CODE);
	}

	private void putOff(String value) {
		// Writes the put-off under the same preference key the app reads when deciding on a
		// notice.
		SharedPreferenceData.writeStringSp(app, R.string.key_version_update_delay, value);
	}

	private long resetBroadcasts() {
		// Counts every reset-recommend broadcast sent since the test began, so the counts checked
		// in a test are totals, not per tab switch.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> HomeActivity.ACTION_RESET_RECOMMEND_PAGE.equals(intent.getAction())).count();
	}

	private static File file(File dir, String name, long modified) throws Exception {
		File file = new File(dir, name);
		file.createNewFile();
		// The sweep judges a file's age by this last-modified time, so backdating it is enough to
		// make it old.
		file.setLastModified(modified);
		return file;
	}
}
