/*
 * Composes and posts a Weibo share for the MvItem received in the "mvItem" extra. onCreate
 * prefills editable text built from the item. Submitting checks the item and the text, then either
 * starts WeiboLoginActivity for a result or posts the text and a picture URL through WeiboCenter
 * behind a progress dialog. A successful login returns through onActivityResult into
 * shareMusicToWeibo, so the post continues with the text still in the box.
 */
package cn.com.galvevio.mv.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.MvItem;
import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.center.WeiboCenter;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpURLConfiguration;
import cn.com.galvevio.mv.util.MVUtils;

public class ShareActivity extends Activity {
	/**
	 * Request code for the login screen, matched in onActivityResult to resume sharing.
	 */
	private static final int REQUEST_CODE_WEIBO_LOGIN = 10;
	private static final int POST_DIALOG_INDEX = 0;
	
	private ProgressDialog proDialog;
	private Button shareBtn;
	private Button cancelBtn;
	private EditText contentView;
	
	/**
	 * Null when the extra is missing. In that case no text is prefilled, and submit only logs an
	 * error.
	 */
	private MvItem mvItem;

	/** 按钮点击监听器 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.share_submit_btn:
				shareMusicToWeibo();
				break;
			case R.id.share_cancel_btn:
				doCancel();
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_layout);

		mvItem = (MvItem) getIntent().getSerializableExtra("mvItem");
		contentView = (EditText) findViewById(R.id.share_content);
		cancelBtn = (Button) findViewById(R.id.share_cancel_btn);
		shareBtn = (Button) findViewById(R.id.share_submit_btn);

		cancelBtn.setOnClickListener(btnClickListener);
		shareBtn.setOnClickListener(btnClickListener);

		if (mvItem != null) {
			contentView.setText(getContent());
			// Places the cursor after the generated text; getContent builds the same string both
			// times.
			contentView.setSelection(getContent().length());
		}
		
	}

	public void shareMusicToWeibo() {
		if (mvItem == null) {
			Log.e("error", "shareMusicToWeibo error: mvItem is null");
			return;
		}
		
		String content = contentView.getText().toString().trim();
		// The text is trimmed first, so whitespace-only content is rejected with a toast.
		if ("".equals(content)) {
			MVUtils.toast(getApplicationContext(),R.string.share_content_null);
			return;
		}

		boolean isAccountValid = WeiboCenter.isWeiboAccountValid(this);
		if (!isAccountValid) {
			Intent intent = new Intent(this, WeiboLoginActivity.class);
			intent.putExtra("hasCallback", true);
			startActivityForResult(intent, REQUEST_CODE_WEIBO_LOGIN);
			return;
		} else {
			showDialog(POST_DIALOG_INDEX);

			String url = HttpURLConfiguration.WEIBO_POST_URL;
			HttpRequestCallback callback = new HttpRequestCallback() {
				@Override
				public void onDataReturned(UIData uiData) {
					proDialog.dismiss();
					if (uiData != null && uiData.getDataSet() != null) {
						// The data set for this request is expected to be a Boolean success flag.
						boolean isSuccess = (Boolean) uiData.getDataSet();
						if (isSuccess) {
							MVUtils.toast(ShareActivity.this, "分享发布成功");
						} else {
							// Status code 20019 gets its own already-shared message, and other
							// failures a generic one. A null result or data set shows a
							// connection-failure toast.
							if(uiData.getStatusCode() == 20019) {
								MVUtils.toast(ShareActivity.this, "此MV已分享，无需重复提交");
							} else {
								MVUtils.toast(ShareActivity.this, "分享发布失败");
							}
						}
					} else {
						MVUtils.toast(ShareActivity.this, "连接失败,请检查网络配置");
					}
				}
			};
			
			String pic = getPicUrl();
			WeiboCenter.sharePicToWeibo(this, url, content, pic, callback);
		}
	}

	/**
	 * Swaps every "_1.jpg" in the MV picture URL for "_2.jpg", so "x_1.jpg" becomes "x_2.jpg".
	 * Names without that text are returned unchanged.
	 */
	private String getPicUrl() {
		String picUrl = mvItem.pic ;
		picUrl = picUrl.replace("_1.jpg", "_2.jpg");
		return picUrl;
	}

	/**
	 * Builds the default Chinese share text from the singer name, title and play link. A null
	 * field is appended as the text "null".
	 */
	private String getContent() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("我正在使用示例MV手机客户端观看");
		buffer.append(mvItem.singerName);
		buffer.append("的 《");
		buffer.append(mvItem.title);
		buffer.append("》MV。地址：");
		buffer.append(mvItem.playLink);
		buffer.append("（分享自 @示例音乐视频）");
		
		return buffer.toString();
	}

	protected void doCancel() {
		// Hides the keyboard before finishing so it does not stay on screen.
		MVUtils.hideInputMethod(getApplicationContext(), contentView);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the login screen retries the share. A cancelled login leaves the
		// screen as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_WEIBO_LOGIN: {
				shareMusicToWeibo();
				break;
			}
			}
		}
	}
	
	/**
	 * 创建dialog对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only POST_DIALOG_INDEX builds a dialog, and that proDialog is the one the post callback
		// dismisses.
		switch (id) {
		case POST_DIALOG_INDEX:
			proDialog = new ProgressDialog(this);
			proDialog.setMessage("微博发布中...");
			break;
		}
		return proDialog;
	}

	/**
	 * dialog对话框准备动作
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show to apply MVUtils.setDialogText to the dialog's views.
		View view = dialog.getWindow().getDecorView();
		MVUtils.setDialogText(view);
		super.onPrepareDialog(id, dialog);
	}

}
