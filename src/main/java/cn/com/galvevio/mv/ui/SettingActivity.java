/*
 * Runs the settings screen: it shows the app version and sends each button to an update check, the
 * Weibo account screens, or a WebActivity page with a fixed title. An update can start two ways.
 * One is an intent carrying a "versionInfo" extra with a non-empty url, at creation or as a new
 * intent, which goes straight to UpdateManager. The other is the update button, which asks
 * AppCenter.checkNewVersion behind a progress dialog. fromNotify is passed to every
 * UpdateManager.checkUpdateInfo call.
 */
package cn.com.galvevio.mv.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.VersionInfo;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.AppCenter;
import cn.com.galvevio.mv.business.center.UpdateManager;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpURLConfiguration;
import cn.com.galvevio.mv.util.MVUtils;

public class SettingActivity extends Activity {
	/**
	 * Dialog id. onCreateDialog builds the "checking" progress dialog for it, and the update
	 * callback dismisses it.
	 */
	private static final int UPDATE_DIALOG_INDEX = 0;

	private TextView titleView;
	private Button backBtn;
	private Button settingBtn;
	private TextView versionNum;
	private ImageView updateBtn;
	private Button accountBtn;
	private Button feedbackBtn;
	private Button privateBtn;
	private Button softBtn;

	private ProgressDialog proDialog;
	/**
	 * Set true once a versionInfo extra arrives and never reset. Later manual checks on this
	 * instance therefore also pass true.
	 */
	private boolean fromNotify = false;

	/** 按钮点击监听器 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.app_return_btn:
				finish();
				break;
			case R.id.setting_update_btn:
				checkUpdate();
				break;
			case R.id.setting_account_btn:
				checkWeiboAccount();
				break;
			case R.id.setting_feedback_btn:
				doFeedback();
				break;
			case R.id.setting_private_btn:
				showPrivate();
				break;
			case R.id.setting_soft_btn:
				showSoftMemo();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);

		backBtn = (Button) findViewById(R.id.app_return_btn);
		settingBtn = (Button) findViewById(R.id.app_setting_btn);

		titleView = (TextView) findViewById(R.id.app_title);
		versionNum = (TextView) findViewById(R.id.setting_version_num);
		updateBtn = (ImageView) findViewById(R.id.setting_update_btn);
		accountBtn = (Button) findViewById(R.id.setting_account_btn);
		feedbackBtn = (Button) findViewById(R.id.setting_feedback_btn);
		privateBtn = (Button) findViewById(R.id.setting_private_btn);
		softBtn = (Button) findViewById(R.id.setting_soft_btn);

		settingBtn.setVisibility(View.GONE);

		titleView.setText(getString(R.string.setting_title));
		versionNum.setText(AppCenter.getAppVersionName(this));
		backBtn.setOnClickListener(btnClickListener);
		updateBtn.setOnClickListener(btnClickListener);
		accountBtn.setOnClickListener(btnClickListener);
		feedbackBtn.setOnClickListener(btnClickListener);
		privateBtn.setOnClickListener(btnClickListener);
		softBtn.setOnClickListener(btnClickListener);

		init();
		
		MVUtils.writeLog(getApplicationContext(), "setting_page");

	}

	/**
	 * The extra may be absent, and only a VersionInfo with a non-empty url starts the update flow.
	 */
	private void init() {
		VersionInfo versionInfo = (VersionInfo) getIntent()
				.getSerializableExtra("versionInfo");
		if (versionInfo != null && !versionInfo.url.equals("")) {
			fromNotify = true;
			UpdateManager updateManager = new UpdateManager(this, versionInfo);
			updateManager.checkUpdateInfo(fromNotify);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Same check as init, for an intent delivered to the running instance. setIntent is not
		// called, so getIntent still returns the original intent.
		VersionInfo versionInfo = (VersionInfo) intent
				.getSerializableExtra("versionInfo");
		if (versionInfo != null && !versionInfo.url.equals("")) {
			fromNotify = true;
			UpdateManager updateManager = new UpdateManager(this, versionInfo);
			updateManager.checkUpdateInfo(fromNotify);
		}
	}

	protected void checkUpdate() {
		showDialog(UPDATE_DIALOG_INDEX);

		HttpRequestCallback callback = new HttpRequestCallback() {
			@Override
			public void onDataReturned(UIData uiData) {
				// The dialog is dismissed first. A null result or data set then ends the check
				// with no message.
				proDialog.dismiss();

				if (uiData != null && uiData.getDataSet() != null) {
					VersionInfo versionInfo = (VersionInfo) uiData.getDataSet();
					// A newer version goes to UpdateManager; otherwise a toast says this is the
					// latest version.
					if (AppCenter.isNewVersion(getApplicationContext(),
							versionInfo)) {
						downloadAndInstallNewVersion(versionInfo);
					} else {
						MVUtils.toast(getApplicationContext(),
								R.string.update_latest_version);
					}
				}
			}
		};
		AppCenter.checkNewVersion(this, callback);
	}

	protected void downloadAndInstallNewVersion(VersionInfo versionInfo) {
		UpdateManager um = new UpdateManager(this, versionInfo);
		um.checkUpdateInfo(fromNotify);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only UPDATE_DIALOG_INDEX builds a dialog. Because managed dialogs are reused per id,
		// proDialog is the one that checkUpdate's callback dismisses.
		switch (id) {
		case UPDATE_DIALOG_INDEX:
			proDialog = new ProgressDialog(this);
			proDialog.setMessage(getResources().getString(
					R.string.update_checking));
			break;
		}
		return proDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show to apply MVUtils.setDialogText to the dialog's views.
		View view = dialog.getWindow().getDecorView();
		MVUtils.setDialogText(view);
		super.onPrepareDialog(id, dialog);
	}

	protected void showSoftMemo() {
		String url = HttpURLConfiguration.SOFT_URL;
		String title = "软件协议";
		openWebView(url, title);
	}

	protected void showPrivate() {
		String url = HttpURLConfiguration.PRIVATE_URL;
		String title = "隐私政策";
		openWebView(url, title);
	}

	protected void doFeedback() {
		String url = HttpURLConfiguration.FEEDBACK_URL;
		String title = "意见反馈";
		openWebView(url, title);
	}

	/**
	 * Shared by the policy, agreement and feedback buttons. It passes the page URL and its Chinese
	 * title as the "url" and "title" extras.
	 */
	private void openWebView(String url, String title) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		this.startActivity(intent);
	}

	/**
	 * Without a valid Weibo account the user goes to the login screen; otherwise to the account
	 * info screen.
	 */
	protected void checkWeiboAccount() {
		boolean isAccountValid = WeiboCenter.isWeiboAccountValid(this);
		if (!isAccountValid) {
			Intent intent = new Intent(this, WeiboLoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, WeiboAccountInfoActivity.class);
			startActivity(intent);
		}
	}

}
