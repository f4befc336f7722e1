/*
 * Shows a non-cancelable update dialog for one VersionInfo. OK starts UpdateService with that
 * VersionInfo as an extra, and the postpone button records a delay through AppCenter. When isForce
 * equals 1 the postpone button is never added, and with setCancelable(false) OK is then the only
 * way out.
 */
package cn.com.galvevio.mv.business.center;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.VersionInfo;
import cn.com.galvevio.mv.service.UpdateService;
import cn.com.galvevio.mv.ui.HomeActivity;

/**
 * 版本更新提示：确定则下载新版本，否则延期提示
 */
public class UpdateManager {
	private Context context;
	private VersionInfo versionInfo;

	public UpdateManager(Context context, VersionInfo versionInfo) {
		this.context = context;
		this.versionInfo = versionInfo;
	}

	/**
	 * @param fromNotify 从通知栏进入时，同时清除该通知
	 */
	public void checkUpdateInfo(boolean fromNotify) {
		// Cancels the notification by HomeActivity.UPDATE_NOTIFY_CODE, so this removes only a
		// notification posted under that id.
		if (fromNotify) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(HomeActivity.UPDATE_NOTIFY_CODE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("版本更新");
		builder.setMessage("发现新版本： " + versionInfo.version + "，是否更新？");
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(context, UpdateService.class);
				// The service must read the VersionInfo back under this same "versionInfo" key.
				intent.putExtra("versionInfo", versionInfo);
				context.startService(intent);
			}
		});
		// 强制更新不能延期
		if (versionInfo.isForce != 1) {
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppCenter.delayVersionUpdate(context, versionInfo.version);
				}
			});
		}
		builder.setCancelable(false);
		builder.show();
	}
}
