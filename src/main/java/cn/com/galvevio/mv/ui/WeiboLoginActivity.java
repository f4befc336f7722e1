/*
 * Logs in to weibo in two steps and then returns to the caller. doWeiboLogin checks the fields and
 * calls WeiboCenter.loginWeibo; on success it stores the account name and login info, and
 * getWeiboAccountInfo then fetches the user profile with the stored access token and uid. The same
 * progress dialog stays up across both requests and is cancelled only when the second one answers
 * or the first one fails. A failed profile step logs out again, so login counts only when both
 * steps succeed; hasCallback then decides whether the activity returns RESULT_OK or opens
 * WeiboAccountInfoActivity.
 */
package cn.com.galvevio.mv.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.WeiboAccountInfo;
import cn.com.galvevio.mv.bean.WeiboLoginBean;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.FavCenter;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.db.SharedPreferenceData;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpURLConfiguration;
import cn.com.galvevio.mv.util.MVUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WeiboLoginActivity extends Activity {
	
	private static final int LOGING_DIALOG_INDEX = 0;
	
	/**
	 * Built once by onCreateDialog for LOGING_DIALOG_INDEX and cancelled from both request
	 * callbacks.
	 */
	private ProgressDialog dialog;
	private EditText nameView, passView;
	private Button loginBtn, closeBtn, registerBtn;
	
	/**
	 * Set from the "hasCallback" extra, false when absent; callers that start this screen for a
	 * result pass true.
	 */
	private boolean hasCallback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_login_layout);
		
		hasCallback = getIntent().getBooleanExtra("hasCallback", false);
		initView();
		
		// Log
		MVUtils.writeLog(getApplicationContext(), "weibo_login_page");
	}
	
	private void initView() {
		nameView = (EditText) findViewById(R.id.login_name);
		passView = (EditText) findViewById(R.id.login_pass);
		loginBtn = (Button) findViewById(R.id.login_btn);
		closeBtn = (Button) findViewById(R.id.login_close);
		registerBtn = (Button) findViewById(R.id.login_register);
		
		loginBtn.setOnClickListener(btnClickListener);
		closeBtn.setOnClickListener(btnClickListener);
		registerBtn.setOnClickListener(btnClickListener);
		
		nameView.setOnKeyListener(keyListener);
		passView.setOnKeyListener(keyListener);
		
		// 初始输入框中微博登录的用户名
		init();
	}

	/**
	 * 初始化输入框中微博账号
	 */
	private void init() {
		// Pre-fills the name written to preferences by the last successful login.
		String localAccountName = SharedPreferenceData.getStringSp(this, R.string.key_weibo_account);
		nameView.setText(localAccountName);
	}

	/**
	 * 处理用户登录
	 */
	private void doWeiboLogin() {
		MVUtils.hideInputMethod(getApplicationContext(), passView);
		
		// nameValue is final because the callback writes it to preferences after a successful
		// login.
		final String nameValue = nameView.getText().toString();
		String passValue = passView.getText().toString();
		
		// 用户名判空
		if (nameValue == null || nameValue.equals("")) {
			// An empty name, or below it an empty password, stops here with a toast, before any
			// dialog is shown or request sent.
			MVUtils.toast(this, R.string.error_name_null);
			return;
		}
		// 密码判空
		if ((passValue == null) || ("".equals(passValue))) {
			MVUtils.toast(this, R.string.error_password_null);
			return;
		}
		
		showDialog(LOGING_DIALOG_INDEX);
		
		HttpRequestCallback callback = new HttpRequestCallback() {
			
			@Override
			public void onDataReturned(UIData uiData) {
				if (uiData != null && uiData.getDataSet() != null) {
					WeiboLoginBean loginBean = (WeiboLoginBean) uiData.getDataSet();
					// On success the dialog is left open; the callback in getWeiboAccountInfo
					// cancels it.
					if (loginBean.isSuccess) {
						// save account info
						SharedPreferenceData.writeStringSp(getApplicationContext(), R.string.key_weibo_account, nameValue);
						WeiboCenter.saveLoginInfo(WeiboLoginActivity.this, loginBean);
						// to get more info about weibo account, note: the dialog will not cancel
						getWeiboAccountInfo();
					} else {
						dialog.cancel();
						// Error code 21325 gets the wrong-password message; every other failure
						// code gets a generic retry message.
						if (loginBean.errorCode == 21325) {
							MVUtils.toast(WeiboLoginActivity.this, R.string.error_password_invalid);
						} else {
							MVUtils.toast(WeiboLoginActivity.this, "登录失败，请重试");
						}
					}
				} else {
					// A missing result or data set is reported as a network failure.
					MVUtils.toast(WeiboLoginActivity.this, "连接失败,请检查网络配置");
					dialog.cancel();
				}
			}
		};
		
		WeiboCenter.loginWeibo(this, nameValue, passValue, callback);
	}
	
	/**
	 * 跳转到微博注册页
	 */
	protected void gotoRegisterPage() {
		Intent intent = new Intent(getApplicationContext(), WebActivity.class);
		intent.putExtra("url", HttpURLConfiguration.WEIBO_SIGN_UP);
		intent.putExtra("title", "微博注册");
		startActivity(intent);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case LOGING_DIALOG_INDEX:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.loging));
			break;
		default:
			break;
		}
		// For an id with no case, the existing dialog field is returned, which may be null.
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		View view = dialog.getWindow().getDecorView();
		MVUtils.setDialogText(view);
		super.onPrepareDialog(id, dialog);
	}
	
	/*
	 * 获取微博账号信息
	 */
	private void getWeiboAccountInfo() {
		HttpRequestCallback callback = new HttpRequestCallback() {
			
			@Override
			public void onDataReturned(UIData uiData) {
				// Cancelled first, so every outcome of the profile request closes the dialog.
				dialog.cancel(); // 最后才关闭dialog
				
				if (uiData != null && uiData.getDataSet() != null) {
					// Status 20003 marks an account without weibo, so the stored login is cleared
					// again.
					if (uiData.getStatusCode() == 20003) {   // 微博未开通
						MVUtils.toast(getApplicationContext(), "登录失败，此帐号尚未开通微博");
						WeiboCenter.logoutWeibo(getApplicationContext());
					} else {
						WeiboAccountInfo accountInfo = (WeiboAccountInfo) uiData.getDataSet();
						if (accountInfo.isSuccess) {
							WeiboCenter.saveAccountInfo(WeiboLoginActivity.this, accountInfo);
							// 通知本地收藏页面刷新
							FavCenter.setNewFavFlag(getApplicationContext(), true);
							backToSettingPage();
						} else {
							// 清除登录信息（access_token、uid）
							WeiboCenter.logoutWeibo(getApplicationContext());
						}
					}
				} else {
					// 微博账号信息获取失败，则清除登陆信息（access_token、uid）
					WeiboCenter.logoutWeibo(getApplicationContext());
				}
			}
		};
		
		String url = "https://api.weibo.com/2/users/show.json?app=sinaent";
		// 添加获取参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Token and uid are read back from shared preferences under key_ac and key_uid and added
		// as query parameters by MVUtils.getURLWithParams.
		String ac = SharedPreferenceData.getStringSp(this, R.string.key_ac);
		String uid = SharedPreferenceData.getStringSp(this, R.string.key_uid);
		params.add(new BasicNameValuePair("access_token", ac));
		params.add(new BasicNameValuePair("uid", uid));
		// 添加参数到URL中
		url = MVUtils.getURLWithParams(url, params);
		
		WeiboCenter.getWeiboAccountInfo(this, url, callback);
	}

	/**
	 * 微博登录成功后跳转
	 * 无回调时提示登录成功，跳转至WeiboAccountInfoActivity
	 */
	public void backToSettingPage() {
		// With a caller waiting, only RESULT_OK is set; otherwise a success toast is shown and the
		// account page replaces this screen.
		if (hasCallback) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			MVUtils.toast(this, R.string.weibo_login_success);
			Intent intent = new Intent(this, WeiboAccountInfoActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * 监听
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.login_btn:
				doWeiboLogin();
				break;
			case R.id.login_register:
				gotoRegisterPage();
				break;
			case R.id.login_close:
				// Hides the soft keyboard before finishing so it is not left open.
				MVUtils.hideInputMethod(getApplicationContext(), nameView);
				finish();
				break;
			}
		}
	};
	
	/**
	 * 键盘监听
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returning true for Enter consumes that key on both fields, so Enter neither reaches
			// the EditText's default handling nor starts a login.
			return keyCode == KeyEvent.KEYCODE_ENTER;
		}
	};
}
