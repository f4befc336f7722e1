/*
 * Robolectric tests of the Weibo login, account page, logout and MV sharing, run against the
 * servers of StubServers. Each test drives the real activities through their views with setText
 * and performClick. It then checks the toasts, the account values kept by WeiboCenter and
 * SharedPreferenceData, the intents the screens start, and what StubServers counted or recorded.
 * Outcomes of network requests are awaited with waitFor before they are checked. The login helper
 * returns the intent that a successful login starts, and the account-page tests reuse it to open
 * that page already logged in.
 */
package cn.com.galvevio.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.center.FavCenter;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.db.SharedPreferenceData;
import cn.com.galvevio.mv.ui.ShareActivity;
import cn.com.galvevio.mv.ui.WebActivity;
import cn.com.galvevio.mv.ui.WeiboAccountInfoActivity;
import cn.com.galvevio.mv.ui.WeiboLoginActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

public class WeiboTest extends AppTestCase {
	/**
	 * Account name the successful logins use with password mv123456; the tests expect it to yield
	 * uid 1900000001 and the screen name 听歌的小鹿.
	 */
	private static final String MVFAN = "mvfan@example.com";

	private final Context app = RuntimeEnvironment.getApplication();

	/** Fills the login screen and presses its login button. */
	private static void submit(WeiboLoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		((EditText) login.findViewById(R.id.login_pass)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/**
	 * Text of a string resource, to compare with the latest toast, which ShadowToast gives as
	 * plain text.
	 */
	private static String toast(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The tests expect an empty string here, not null, once logout has cleared a value.
	 */
	private String pref(int key) {
		return SharedPreferenceData.getStringSp(app, key);
	}

	/** Logs in from the login screen as the setting page opens it; returns the screen it opened. */
	private Intent login(String name, String password) {
		WeiboLoginActivity login = Robolectric.buildActivity(WeiboLoginActivity.class).setup().get();
		submit(login, name, password);
		// The login request completes later, so the intent it starts is only read once the screen
		// is finishing.
		waitFor(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		// The started-intent queue is the application's, so it is emptied here; otherwise a later
		// getNextStartedActivity in the same test could return this intent.
		shadowOf(login.getApplication()).clearNextStartedActivities();
		return next;
	}

	@Test
	public void loginStoresTokenAndAccountThenOpensAccountPage() {
		Intent next = login(MVFAN, "mv123456");
		assertEquals(WeiboAccountInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(toast(R.string.weibo_login_success), ShadowToast.getTextOfLatestToast());
		assertTrue(WeiboCenter.isWeiboAccountValid(app));
		assertEquals("1900000001", WeiboCenter.getWeiboUID(app));
		// The stored expiry is an absolute time in milliseconds: StubServers grants expires_in
		// 157679999 s, and the check asks for at least 157000000 s ahead, leaving 679999 s of
		// slack for the time the login took.
		assertTrue(Long.parseLong(pref(R.string.key_expires_in)) > System.currentTimeMillis() + 1000L * 157000000);
		assertEquals("听歌的小鹿", pref(R.string.key_screen_name));
		assertTrue(FavCenter.hasNewFavFlag(app));
		// The login fetches the account details exactly once.
		assertEquals(1, StubServers.hits("/2/users/show.json"));
		// the name is offered again next time
		WeiboLoginActivity again = Robolectric.buildActivity(WeiboLoginActivity.class).setup().get();
		assertEquals(MVFAN, ((TextView) again.findViewById(R.id.login_name)).getText().toString());
	}

	@Test
	public void loginRefusesEmptyFieldsWrongPasswordAndAccountWithoutWeibo() {
		WeiboLoginActivity login = Robolectric.buildActivity(WeiboLoginActivity.class).setup().get();
		// Empty fields are refused before any request: these toasts are checked without waiting,
		// and the token endpoint count stays 0 below.
		submit(login, "", "mv123456");
		assertEquals(toast(R.string.error_name_null), ShadowToast.getTextOfLatestToast());
		submit(login, MVFAN, "");
		assertEquals(toast(R.string.error_password_null), ShadowToast.getTextOfLatestToast());
		assertEquals(0, StubServers.hits("/oauth2/access_token"));
		// From here requests are made, so each toast is awaited; StubServers answers a wrong
		// password with a 400 error, which must show as error_password_invalid.
		submit(login, MVFAN, "wrong");
		waitFor(() -> toast(R.string.error_password_invalid).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(WeiboCenter.isWeiboAccountValid(app));
		submit(login, "noweibo@example.com", "noweibo1");
		waitFor(() -> "登录失败，此帐号尚未开通微博".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(WeiboCenter.isWeiboAccountValid(app));
		// Whatever this attempt obtained, token and uid must read back empty, so nothing of a
		// half-done login is kept.
		assertEquals("", WeiboCenter.getAccessToken(app));
		assertEquals("", WeiboCenter.getWeiboUID(app));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerOpensSignUpPage() {
		WeiboLoginActivity login = Robolectric.buildActivity(WeiboLoginActivity.class).setup().get();
		login.findViewById(R.id.login_register).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		// The intent is replayed into a real WebActivity to check the title and URL it carries.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		assertEquals("微博注册", ((TextView) web.findViewById(R.id.app_title)).getText().toString());
		assertEquals("http://weibo.com/signup/signup.php?",
				shadowOf((WebView) web.findViewById(R.id.app_webview)).getLastLoadedUrl());
	}

	@Test
	public void accountPageShowsNameShortDescriptionAndAvatar() {
		Intent intent = login(MVFAN, "mv123456");
		WeiboAccountInfoActivity page = Robolectric.buildActivity(WeiboAccountInfoActivity.class, intent).setup().get();
		assertEquals("听歌的小鹿", ((TextView) page.findViewById(R.id.weibo_name)).getText().toString());
		String desc = "喜欢在深夜听歌看MV，收藏了很多老歌和新歌，也常常把好听的分享给朋友们，欢迎一起聊音乐！";
		// A longer description is cut to its first 35 characters followed by "...".
		assertEquals(desc.substring(0, 35) + "...", ((TextView) page.findViewById(R.id.weibo_desc)).getText().toString());
		ImageView avatar = (ImageView) page.findViewById(R.id.weibo_avatar_img);
		// The avatar arrives after setup, so its drawable is awaited; the single hit shows it was
		// fetched once.
		waitFor(() -> avatar.getDrawable() != null);
		assertEquals(1, StubServers.hits("/weibo/1900000001.jpg"));
		// a description of 35 characters or less shows whole
		SharedPreferenceData.writeStringSp(app, R.string.key_desc, desc.substring(0, 35));
		// A new page is built so that setup reads the rewritten description.
		page = Robolectric.buildActivity(WeiboAccountInfoActivity.class, intent).setup().get();
		assertEquals(desc.substring(0, 35), ((TextView) page.findViewById(R.id.weibo_desc)).getText().toString());
	}

	@Test
	public void logoutAsksAndOnlyYesForgetsAccount() {
		Intent intent = login(MVFAN, "mv123456");
		WeiboAccountInfoActivity page = Robolectric.buildActivity(WeiboAccountInfoActivity.class, intent).setup().get();
		page.findViewById(R.id.weibo_logout_btn).performClick();
		// No must leave the page open and keep the account and its stored name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertFalse(page.isFinishing());
		assertTrue(WeiboCenter.isWeiboAccountValid(app));
		assertEquals("听歌的小鹿", pref(R.string.key_screen_name));
		page.findViewById(R.id.weibo_logout_btn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定注销微博账号？", shadowOf(ask).getTitle().toString());
		// Yes finishes the page with RESULT_OK and clears uid, screen name and avatar URL to empty
		// strings.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(page::isFinishing);
		assertEquals(toast(R.string.logout_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertFalse(WeiboCenter.isWeiboAccountValid(app));
		assertEquals("", WeiboCenter.getWeiboUID(app));
		assertEquals("", pref(R.string.key_screen_name));
		assertEquals("", pref(R.string.key_avatar_url));
	}

	private ShareActivity openShare() {
		// The picture ends in _1.jpg; the post must carry the same picture with _2.jpg instead.
		MvItem mv = new MvItem();
		mv.id = "1001";
		mv.title = "夜航星光";
		mv.singerName = "林子墨";
		mv.pic = "http://img.video.example/mv/1001_1.jpg";
		mv.playLink = "http://video.example/mv/1001.html";
		Intent intent = new Intent(app, ShareActivity.class).putExtra("mvItem", mv);
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	@Test
	public void shareLogsInFirstThenPostsTextAndLargePicture() {
		ShareActivity share = openShare();
		String text = ((EditText) share.findViewById(R.id.share_content)).getText().toString();
		assertTrue(text, text.contains("林子墨") && text.contains("夜航星光") && text.contains("http://video.example/mv/1001.html"));
		share.findViewById(R.id.share_submit_btn).performClick();
		Intent ask = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(WeiboLoginActivity.class.getName(), ask.getComponent().getClassName());
		// Cleared for the same reason as in login; without it the assertNull below would see this
		// login intent.
		shadowOf(share.getApplication()).clearNextStartedActivities();
		WeiboLoginActivity login = Robolectric.buildActivity(WeiboLoginActivity.class, ask).setup().get();
		submit(login, MVFAN, "mv123456");
		waitFor(login::isFinishing);
		// A login started for a result only finishes, opening no account page, and nothing is
		// posted before the share screen gets the result.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(0, StubServers.hits("/2/statuses/upload_url_text.json"));
		// Handing the login's result code and intent to the share screen is what triggers the
		// post.
		shadowOf(share).receiveResult(ask, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		waitFor(() -> "分享发布成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> post = StubServers.weiboPosts().get(0);
		assertEquals(text, post.get("status"));
		assertEquals("http://img.video.example/mv/1001_2.jpg", post.get("url"));
		share.findViewById(R.id.share_submit_btn).performClick();
		// weiboPosts stays at one whether the app or the server refuses the repeat, since
		// StubServers records only texts this uid has not posted before.
		waitFor(() -> "此MV已分享，无需重复提交".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, StubServers.weiboPosts().size());
	}

	@Test
	public void shareRefusesEmptyTextAsksLoginAgainAfterExpiryAndCancelCloses() {
		login(MVFAN, "mv123456");
		ShareActivity share = openShare();
		EditText content = (EditText) share.findViewById(R.id.share_content);
		// Text of only spaces counts as empty: it is refused at once and no login is asked for.
		content.setText("  ");
		share.findViewById(R.id.share_submit_btn).performClick();
		assertEquals(toast(R.string.share_content_null), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(share).getNextStartedActivityForResult());
		content.setText("好听");
		// Moving the stored expiry 1 ms into the past invalidates the account without touching the
		// token, so the next submit must ask for login again.
		SharedPreferenceData.writeStringSp(app, R.string.key_expires_in, String.valueOf(System.currentTimeMillis() - 1));
		assertFalse(WeiboCenter.isWeiboAccountValid(app));
		share.findViewById(R.id.share_submit_btn).performClick();
		assertEquals(WeiboLoginActivity.class.getName(),
				shadowOf(share).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(0, StubServers.hits("/2/statuses/upload_url_text.json"));
		share.findViewById(R.id.share_cancel_btn).performClick();
		assertTrue(share.isFinishing());
	}
}
