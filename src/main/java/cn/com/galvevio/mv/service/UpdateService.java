/*
 * Downloads the new app package described by a VersionInfo in the start intent to a fixed file on
 * external storage. It reports progress, success and failure through one status-bar notification.
 * onCreate sets up the paths and the notification, and onStartCommand starts a single daemon
 * worker thread. The worker downloads the file and posts DOWNLOAD_COMPLETE or DOWNLOAD_FAIL to a
 * Handler on the main thread. The Handler points the notification at the package installer on
 * success, shows a failure text otherwise, and stops the service either way. The worker and the
 * Handler share the file, the version info and the notification fields.
 */
package cn.com.galvevio.mv.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.com.galvevio.mv.R;
import cn.com.galvevio.mv.bean.VersionInfo;
import cn.com.galvevio.mv.ui.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service{
	
	/**
	 * These message codes are the only two values the worker sends to updateHandler.
	 */
	public static final int DOWNLOAD_COMPLETE = 0;
	public static final int DOWNLOAD_FAIL = DOWNLOAD_COMPLETE + 1;
	/* 定义一个服务名称*/
	private static final String SERVICE_NAME = "MV_UPGRADE_SERVICE";

	private VersionInfo versionInfo;

	/* 下载保存路径 */
	private File updateDir = null;

	/* 下载文件 */
	private File updateFile = null;
	/* 通知栏 */
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	/* 通知栏跳转Intent */
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	/**
	 * One fixed id for every notify call, so each progress, success or failure update replaces the
	 * same notification.
	 */
	private int notiCode = HomeActivity.UPDATE_NOTIFY_CODE;
	
	/* 通知管理 */
	private NotificationManager notifyManager;
	
	/**
	 * Kept for the service's lifetime once set, so later starts of the same instance don't begin a
	 * second download.
	 */
	private Thread notifyingThread;
	
	/* 下载线程 */
	class updateRunnable implements Runnable {
		/**
		 * Obtained when the runnable is built, and sent exactly once per run with what set to
		 * complete or fail.
		 */
		Message message = updateHandler.obtainMessage();
		
		@Override
		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			// If storage was not mounted in onCreate, updateDir is null, and the resulting
			// exception falls into the catch and reports failure.
			try {
				// 判断目录是否存在
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				// 重新创建下载文件
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				} else {
					updateFile.delete();
					updateFile.createNewFile();
				}
				long size = downloadUpdateFile(versionInfo.url, updateFile);
				// A download that wrote zero bytes counts as a failure.
				if (size > 0) {
					updateHandler.sendMessage(message);
				} else {
					message.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(message);
				}
			} catch (Exception ex) {
				Log.e("upgrade error", "error : " + ex.getMessage());

				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}

		}
	}

	/* 创建Handler用来更新Notification */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				/* 创建一个以概要形式在状态栏中显示一个一个额外的Intent */
				Uri uri = Uri.fromFile(updateFile);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				// Tapping the finished notification opens the saved file with the package-archive
				// type, which hands it to the installer.
				updatePendingIntent = PendingIntent.getActivity(
						UpdateService.this, 0, installIntent, 0);
				/* 定义要显示的各个view */
				updateNotification
						.setLatestEventInfo(UpdateService.this,
								"星光视频: " + versionInfo.version,
								"下载完成,点击安装。",
								updatePendingIntent);
				/* 发送通知 */
				updateNotificationManager.notify(notiCode, updateNotification);

				// 关闭服务
				UpdateService.this.stopSelf();
				break;
			// The failure notification keeps whatever pending intent is current, which is the
			// HomeActivity one set in onCreate.
			case DOWNLOAD_FAIL:
				// 下载失败
				updateNotification.setLatestEventInfo(UpdateService.this,
						"星光视频: " + versionInfo.version,
						"下载失败。", updatePendingIntent);
				/* 发送通知 */
				updateNotificationManager.notify(notiCode, updateNotification);

				// 关闭服务
				UpdateService.this.stopSelf();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// The paths are set only when external storage is mounted; otherwise both files stay null.
		notiCode = HomeActivity.UPDATE_NOTIFY_CODE;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			updateDir = new File(Environment.getExternalStorageDirectory(), "/example/exampleMV/");
			updateFile = new File(updateDir.getPath(), "exampleMV.apk");
		} 
		this.updateNotificationManager = (NotificationManager) this
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		this.updateNotification = new Notification();
		this.updateIntent = new Intent(this, HomeActivity.class);
		// The default tap target is HomeActivity, used for the progress and failure notifications.
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
				0);
		this.updateNotification.icon = R.drawable.icon;
		// FLAG_AUTO_CANCEL clears the notification when the user taps it.
		updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The worker reads versionInfo from this field, so it must be set before the thread
		// starts.
		versionInfo = (VersionInfo) intent.getSerializableExtra("versionInfo");
		if (versionInfo == null) {
			// 关闭服务
			this.stopSelf();
		} else {
			// A repeated start while a thread exists only replaces versionInfo, and no new
			// download begins.
			if (this.notifyingThread == null) {
				this.notifyingThread = new Thread(null, new updateRunnable(), SERVICE_NAME);
				// As a daemon, the thread does not keep the process alive on its own.
				this.notifyingThread.setDaemon(true);
				this.notifyingThread.start();
			}
		}
		// START_NOT_STICKY means the system won't recreate the service after killing it, so an
		// interrupted download is not resumed.
		return START_NOT_STICKY;
	}

	/**
	 * Returns the number of bytes written to saveFile, and it overwrites the file rather than
	 * appending to it. Failures come back as an Exception whose message starts with "fail!".
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
		InputStream input = null;
		FileOutputStream fos = null;
		HttpURLConnection httpConnection = null;
		int fileSize = 0;
		int currentSize = 0;
		long downFileSize = 0;
		// Counts the progress notifications sent so far, and the percentage check below compares
		// against it.
		int time = 0;
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (currentSize > 0) {
				// 设置范围，格式为Range：bytes x-y;
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			}
			// 超过10S就超时
			httpConnection.setConnectTimeout(10000);
			// 超过20S就超时
			httpConnection.setReadTimeout(20000);
			httpConnection.connect();

			// A length of -1 means unknown; then the percentage below is negative, so no progress
			// notifications appear.
			fileSize = httpConnection.getContentLength();
			// Only 404 is checked here; for other error codes, getInputStream throws and the catch
			// below wraps it.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail! not found");
			}
			input = httpConnection.getInputStream();
			fos = new FileOutputStream(saveFile, false);
			byte[] block = new byte[4096];
			int size = 0;

			while ((size = input.read(block)) > 0) {
				fos.write(block, 0, size);
				downFileSize += size;

				// 每完成百分之一更新一次通知
				if ((int) (100L * downFileSize / fileSize) - 1 > time) {
					time++;
					updateNotification.setLatestEventInfo(this,
							"星光视频: " + versionInfo.version,
							"已完成： " + (int) (100L * downFileSize / fileSize) + "%",
							updatePendingIntent);
					updateNotificationManager.notify(notiCode,
							updateNotification);
				}
			}
		} catch (Exception e) {
			throw new Exception("fail!" + e.getMessage());
		} finally {
			// The file, the stream and the connection are closed even when the download throws, so
			// a failed attempt leaves no open handles.
			if (fos != null) {
				fos.close();
			}
			if (input != null) {
				input.close();
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		return downFileSize;
	}
}
