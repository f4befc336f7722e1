/*
 * Shows the locally stored weibo account's name, shortened description and avatar, and lets the
 * user log out. init reads the account through WeiboCenter.getLocalAccountInfo and hands avatar
 * loading to BitmapCenter, whose callback decodes downloaded bytes and caches them under the
 * profile image URL. Confirming logout clears the account through WeiboCenter, sets RESULT_OK for
 * the caller and closes the screen.
 */
package cn.com.galvevio.mv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.WeiboAccountInfo;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.BitmapCenter;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.util.MVUtils;

public class WeiboAccountInfoActivity extends Activity {

	private TextView titleView, nameView, descView;
	private Button returnBtn, settingBtn, logoutBtn;
	private ImageView avatarView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_account_info_layout);
		
		titleView = (TextView) findViewById(R.id.app_title);
		returnBtn = (Button) findViewById(R.id.app_return_btn);
		settingBtn = (Button) findViewById(R.id.app_setting_btn);
		avatarView = (ImageView) findViewById(R.id.weibo_avatar_img);
		nameView = (TextView) findViewById(R.id.weibo_name);
		descView = (TextView) findViewById(R.id.weibo_desc);
		logoutBtn = (Button) findViewById(R.id.weibo_logout_btn);
		
		init();
		
		// Log
		MVUtils.writeLog(getApplicationContext(), "weibo_account_info_page");
	}
	
	private void init() {
		settingBtn.setVisibility(View.GONE);
		returnBtn.setVisibility(View.VISIBLE);
		titleView.setText(getResources().getString(R.string.weibo_login_title));
		returnBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logoutWeibo();
			}
		});
		
		// 获取微博用户信息
		final WeiboAccountInfo accountInfo = WeiboCenter.getLocalAccountInfo(this);
		// accountInfo must be non-null here, since its fields are read without a check.
		nameView.setText(accountInfo.screen_name);
		descView.setText(getDescription(accountInfo.description));
		// 设置微博头像
		HttpRequestCallback callback = new HttpRequestCallback() {
			
			@Override
			public void onDataReturned(UIData uiData) {
				// The bytes are cached under profile_image_url, the same URL given to
				// setImageBitmap below, so the fetch key and cache key match.
				if (uiData != null && uiData.getDataSet() != null) {
					byte[] data = (byte[]) uiData.getDataSet();
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					avatarView.setImageBitmap(bitmap);
					BitmapCenter.addBitmapToCache(getApplicationContext(), data, accountInfo.profile_image_url);
				}
			}
		};
		BitmapCenter.setImageBitmap(this, avatarView, accountInfo.profile_image_url, callback);
	}
	
	/**
	 * 描述信息控制在35个字符内，多余的显示…
	 */
	private CharSequence getDescription(String desc) {
		// Example: a 40-character description becomes its first 35 characters plus "..."; one of
		// 35 or fewer is shown whole. desc must not be null, because its length is read directly.
		return (desc.length() > 35)? (desc.subSequence(0, 35) + "..."):desc;
	}
	
	protected void logoutWeibo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定注销微博账号？");
		
		// The cancel handler is empty; the dialog closes and nothing else changes.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WeiboCenter.logoutWeibo(WeiboAccountInfoActivity.this);
				MVUtils.toast(WeiboAccountInfoActivity.this, R.string.logout_success);
				// RESULT_OK tells a caller that started this screen for a result that the account
				// was logged out.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
		Dialog dialog = builder.create();
		dialog.show();
	}
}
