/*
 * Exercises the settings screen and the update flow around it: version display, the update check
 * prompt, the package download by UpdateService, the version check at home start and its
 * fifteen-day delay, a forced version, the account button, the web pages and the video player.
 * StubServers.setVersion sets the version, a second-argument flag and the download address that
 * the check sees, and reset returns these to the defaults under which version 2.0 is offered.
 * checkUpdate, download and startHomeAndSettle chain the steps: press check, accept the prompt,
 * then run the service the app asked for. The download state is read from notification 22, and the
 * start's prompt from HomeActivity.UPDATE_NOTIFY_CODE.
 */
package cn.com.galvevio.mv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import cn.com.galvevio.mv.bean.WeiboLoginBean;
import cn.com.galvevio.mv.business.center.AppCenter;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.db.SharedPreferenceData;
import cn.com.galvevio.mv.service.UpdateService;
import cn.com.galvevio.mv.ui.HomeActivity;
import cn.com.galvevio.mv.ui.SettingActivity;
import cn.com.galvevio.mv.ui.VideoPlayerActivity;
import cn.com.galvevio.mv.ui.WebActivity;
import cn.com.galvevio.mv.ui.WeiboAccountInfoActivity;
import cn.com.galvevio.mv.ui.WeiboLoginActivity;
import cn.com.galvevio.mv.util.MVUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubs.StubServers;

public class SettingUpdateTest extends AppTestCase {
	/**
	 * Path of the version check, counted by StubServers.hits.
	 */
	private static final String VERSION_PATH = "/js/5/20120406/24.json";

	private Context context = RuntimeEnvironment.getApplication();
	private NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	private static SettingActivity startSetting() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Presses "check update" and waits for UpdateManager's prompt. */
	private static AlertDialog checkUpdate(SettingActivity setting) {
		// The reset ensures the dialog returned below comes from this press and not from an
		// earlier one.
		ShadowAlertDialog.reset();
		setting.findViewById(R.id.setting_update_btn).performClick();
		// A ProgressDialog is shown while the check runs, so the wait skips it and takes the
		// prompt that follows.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Says yes to the prompt and runs the service the app starts. */
	private UpdateService download(SettingActivity setting) {
		checkUpdate(setting).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the positive button's handler request the service, so the
		// service start is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(setting).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		// The service is built from the recorded intent and run with flags 0 and start id 1, which
		// starts the download.
		return Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1).get();
	}

	private CharSequence notifiedText(int id) {
		Notification n = shadowOf(nm).getNotification(id);
		// Returns null when no notification with that id is posted.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void showsVersionAndCheckToastsLatestOrAsks() {
		// The offered version equals the shown version 1.0, so the check ends with the "latest
		// version" toast and no prompt.
		StubServers.setVersion("1.0", 0, null);
		SettingActivity setting = startSetting();
		assertEquals("1.0", ((TextView) setting.findViewById(R.id.setting_version_num)).getText().toString());
		setting.findViewById(R.id.setting_update_btn).performClick();
		waitFor(() -> context.getString(R.string.update_latest_version).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, StubServers.hits(VERSION_PATH));
		// The check's progress dialog was the last dialog shown, and it has been dismissed.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		StubServers.reset();
		AlertDialog dialog = checkUpdate(setting);
		// After reset, version 2.0 is offered. Its prompt names the version and can be put off
		// with the negative button.
		assertTrue(message(dialog).contains("2.0"));
		assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
	}

	@Test
	public void yesDownloadsPackageAndNotifiesInstall() throws Exception {
		UpdateService service = download(startSetting());
		// the percentage stays shown until the main looper takes the end of the download
		long end = System.currentTimeMillis() + 10000;
		// The loop sleeps 20 ms at a time on the test thread without running the main looper, and
		// fails after 10 seconds.
		while (!"已完成： 100%".equals(String.valueOf(notifiedText(22)))) {
			assertTrue("no progress notification", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		waitFor(() -> "下载完成,点击安装。".equals(String.valueOf(notifiedText(22))));
		assertTrue(shadowOf(service).isStoppedBySelf());

		// The finished notification's content intent views the saved file as an Android package.
		Intent install = shadowOf(shadowOf(nm).getNotification(22).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		// The saved file must match the served package byte for byte, and it was fetched exactly
		// once.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update.apk")), Files.readAllBytes(file.toPath()));
		assertEquals(1, StubServers.hits("/download/mv_2.0.apk"));
	}

	@Test
	public void failedDownloadEndsWithFailureNotification() {
		// The download address points to a file the server does not have, so the download fails.
		StubServers.setVersion("2.0", 0, "http://m.mvapp.example/download/none.apk");
		UpdateService service = download(startSetting());
		waitFor(() -> "下载失败。".equals(String.valueOf(notifiedText(22))));
		assertTrue(shadowOf(service).isStoppedBySelf());
		Intent home = shadowOf(shadowOf(nm).getNotification(22).contentIntent).getSavedIntent();
		// After a failure the notification opens the home screen instead of an installer.
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
	}

	/** Lets the start's version check and the tasks it leads to end. */
	private static void startHomeAndSettle() {
		// The hit count is read before the start, so the wait needs a new check and not one left
		// over from earlier.
		int checks = StubServers.hits(VERSION_PATH);
		startHome();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> StubServers.hits(VERSION_PATH) > checks && pool.getActiveCount() == 0);
		// The second wait covers tasks that the finished check may have queued after the first
		// condition held.
		waitFor(() -> pool.getActiveCount() == 0);
	}

	@Test
	public void puttingOffSilencesStartPromptOfThatVersion() {
		startHomeAndSettle();
		assertTrue(String.valueOf(shadowOf(nm).getNotification(HomeActivity.UPDATE_NOTIFY_CODE).extras
				.getCharSequence(Notification.EXTRA_TEXT)).contains("2.0"));
		// Clearing the start's notification means only a new one can be seen later.
		nm.cancelAll();

		AlertDialog dialog = checkUpdate(startSetting());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Running the main looper lets the negative button's handler store the delay before home
		// starts again.
		shadowOf(Looper.getMainLooper()).idle();
		// reset is needed so that home's next check offers 2.0 again.
		StubServers.reset();
		startHomeAndSettle();
		assertNull(shadowOf(nm).getNotification(HomeActivity.UPDATE_NOTIFY_CODE));
	}

	@Test
	public void delayLastsFifteenDaysForThatVersionOnly() {
		long before = System.currentTimeMillis();
		AppCenter.delayVersionUpdate(context, "2.0");
		// The delay is stored as the version and the end time in milliseconds, joined by "_".
		String[] saved = SharedPreferenceData.getStringSp(context, R.string.key_version_update_delay).split("_");
		assertEquals("2.0", saved[0]);
		long until = Long.parseLong(saved[1]);
		// Fifteen days is 1,296,000,000 ms, so the end time must lie between the time before the
		// call and the time after it, each plus that amount.
		assertTrue(until >= before + 15L * 24 * 3600 * 1000 && until <= System.currentTimeMillis() + 15L * 24 * 3600 * 1000);
		assertFalse(AppCenter.needNotifyVersionUpdate(context, "2.0"));
		assertTrue(AppCenter.needNotifyVersionUpdate(context, "3.0"));

		// An end time one second in the past lifts the delay.
		SharedPreferenceData.writeStringSp(context, R.string.key_version_update_delay, "2.0_" + (before - 1000));
		assertTrue(AppCenter.needNotifyVersionUpdate(context, "2.0"));
	}

	@Test
	public void forcedVersionAndNotificationEntry() {
		StubServers.setVersion("2.0", 1, null);
		AlertDialog dialog = checkUpdate(startSetting());
		// With 1 as the second argument, the prompt has no visible negative button and cannot be
		// cancelled.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
		assertFalse(shadowOf(dialog).isCancelable());

		// the start's notification opens the settings with the version, which asks at once
		startHomeAndSettle();
		Notification n = shadowOf(nm).getNotification(HomeActivity.UPDATE_NOTIFY_CODE);
		Intent fromNotify = shadowOf(n.contentIntent).getSavedIntent();
		// Starting home with the notification's intent forwards to the settings screen.
		Robolectric.buildActivity(HomeActivity.class, fromNotify).setup();
		Intent toSetting = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), toSetting.getComponent().getClassName());
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(SettingActivity.class, toSetting).setup();
		// Settings started with that intent shows the prompt at once without another button press,
		// and the start's notification is removed.
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("2.0"));
		assertNull(shadowOf(nm).getNotification(HomeActivity.UPDATE_NOTIFY_CODE));
	}

	@Test
	public void accountButtonOpensLoginOrAccount() {
		SettingActivity setting = startSetting();
		View account = setting.findViewById(R.id.setting_account_btn);
		account.performClick();
		assertEquals(WeiboLoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		WeiboLoginBean login = new WeiboLoginBean();
		login.uid = "1900000001";
		login.access_token = StubServers.issueToken(login.uid);
		login.expires_in = 3600;
		WeiboCenter.saveLoginInfo(context, login);
		account.performClick();
		assertEquals(WeiboAccountInfoActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		// an expired login counts as none
		SharedPreferenceData.writeStringSp(context, R.string.key_expires_in, String.valueOf(System.currentTimeMillis() - 1000));
		account.performClick();
		assertEquals(WeiboLoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pagesOpenWebActivityWithUrlAndTitle() {
		SettingActivity setting = startSetting();
		int[] buttons = { R.id.setting_feedback_btn, R.id.setting_private_btn, R.id.setting_soft_btn };
		String[] titles = { "意见反馈", "隐私政策", "软件协议" };
		String[] hosts = { "http://3g.example/prog/", "http://pro.example/", "http://3g.example/3g/" };
		for (int i = 0; i < buttons.length; i++) {
			setting.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(setting).getNextStartedActivity();
			assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
			WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
			assertEquals(titles[i], ((TextView) web.findViewById(R.id.app_title)).getText().toString());
			// The page loaded is exactly the "url" extra, and its start is compared with the
			// expected address for each button.
			String url = shadowOf((WebView) web.findViewById(R.id.app_webview)).getLastLoadedUrl();
			assertEquals(intent.getStringExtra("url"), url);
			assertTrue(url.startsWith(hosts[i]));
			web.findViewById(R.id.app_return_btn).performClick();
			assertTrue(web.isFinishing());
		}
	}

	@Test
	public void playerPlaysUrlAndClosesAtEndOrError() {
		String url = "http://v.video.example/ipad/1001.mp4";
		// Run 0 ends playback by completion and run 1 by an error, and both must finish the
		// player.
		for (int end = 0; end < 2; end++) {
			SettingActivity from = startSetting();
			MVUtils.openVideoPlayer(from, url);
			Intent intent = shadowOf(from).getNextStartedActivity();
			VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
			ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.vv));
			assertEquals(url, video.getVideoURIString());
			// The prepared callback starts the video and hides the progress view.
			video.getOnPreparedListener().onPrepared(null);
			assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
			assertEquals(View.GONE, player.findViewById(R.id.progress).getVisibility());
			assertFalse(player.isFinishing());
			if (end == 0) {
				video.getOnCompletionListener().onCompletion(null);
			} else {
				// The error listener returns true, so the error counts as handled by the player.
				assertTrue(video.getOnErrorListener().onError(null, 1, 0));
			}
			assertTrue(player.isFinishing());
		}
	}
}
