/*
 * Manages the file tier of the cache. Text and image files are named by the MD5 string of their
 * URL and stored in one folder, and a download subfolder holds copies saved under seven-character
 * .jpg names. The constructor chooses the location once: a folder on external storage if its root
 * exists, otherwise the app's cache directory. In cache-directory mode, the image and existence
 * methods return null or false without touching disk, but text is still written and read there.
 * Text files count as expired for reads after one day and are deleted after two days.
 */
package cn.com.galvevio.mv.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import cn.com.galvevio.mv.util.FileUtil;
import cn.com.galvevio.mv.util.MD5;
import cn.com.galvevio.mv.util.MVUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * 
 * 本地文件缓存管理(text,图片)
 * 
 */

public class LocalCacheManager {

	private String TAG = this.getClass().toString();

	/**
	 * Folder that holds every cached text and image file.
	 */
	private File destDir;
	/**
	 * Set only in external-storage mode, and stays null when the app cache directory is used.
	 */
	private File downloadDir;

	/**
	 * Fixed by the constructor; the other methods branch on it instead of checking storage again.
	 */
	private StoreDirType storeDirType;

	private enum StoreDirType {

		sdcard, cachedir

	}

	public LocalCacheManager(Context context) {

		// The constructor checks only whether this root path exists, not whether it is mounted.
		// isSDReady checks the mount state.
		File sdDir = Environment.getExternalStorageDirectory();

		if (sdDir.exists()) {
			String desPath = sdDir.getPath() + File.separator + "sina"
					+ File.separator + "sinaMV";
			File sinaMVDir = new File(desPath);

			if (!(sinaMVDir.exists() && sinaMVDir.isDirectory())) {
				sinaMVDir.mkdirs();
			}

			downloadDir = new File(sinaMVDir.getPath() + File.separator
					+ "download");

			if (!(downloadDir.exists() && downloadDir.isDirectory())) {
				downloadDir.mkdirs();
			}

			destDir = sinaMVDir;

			storeDirType = StoreDirType.sdcard;

		} else {

			destDir = context.getCacheDir();
			storeDirType = StoreDirType.cachedir;

		}

	}

	/**
	 * Returns true only in external-storage mode with media mounted. In cache-directory mode it
	 * returns false even though that directory can be used.
	 */
	public boolean isSDReady() {

		boolean isReady = false;

		if (this.storeDirType == StoreDirType.sdcard) {

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				isReady = true;

			} else {
				isReady = false;
			}
		}

		return isReady;

	}

	/**
	 * 缓存Text
	 * 
	 * @param url
	 * @param text
	 */
	public void addTextToLocalCache(String url, String text) {

		String uid = MD5.EncoderByMD5(url);

		File textFile = new File(this.destDir.getPath() + File.separator + uid);
		
		// Any earlier copy is removed before the new text is written, so the old text is gone even
		// if the write then fails.
		textFile.delete();

		try {
			textFile.createNewFile();
			// Both getBytes() here and new String(data) in getTextFromLocalCache use the platform
			// default charset, so they match on the same device.
			byte[] data = text.getBytes();
			FileUtil.writeData2LocalFile(data, textFile.getPath());
		} catch (IOException e) {
			// The IOException is only logged; the caller is not told that the write failed.
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * 获取缓存Text
	 * 
	 * @param url
	 */
	public String getTextFromLocalCache(String url) {

		String uid = MD5.EncoderByMD5(url);
		// The text stays empty when the file is missing or expired.
		String text = "";

		File textFile = new File(this.destDir.getPath() + File.separator + uid);

		if (textFile.exists() && !isLocalFileExpired(textFile)) {

			byte[] data = FileUtil.readData4LocalFile(textFile.getPath());
			text = new String(data);
		}

		return text;

	}

	/**
	 * 判定文件缓存文件是否过期
	 * 
	 * @param file
	 */
	public boolean isLocalFileExpired(File file) {

		boolean isExpired = false;

		long lastModified = file.lastModified();

		long curMillis = System.currentTimeMillis();

		// Example: a file written 25 hours ago gives dis = 90,000,000, which exceeds 86,400,000 by
		// 3,600,000, so it is expired. At exactly one day the difference is 0, so the file is not
		// expired. A lastModified in the future makes dis negative, so that file never expires.
		long dis = curMillis - lastModified;
		// 一天的时间
		long setting = 1000 * 60 * 60 * 24;

		if (dis - setting > 0) {
			isExpired = true;
		}

		return isExpired;
	}

	/**
	 * 缓存图片到文件
	 * 
	 * @param url
	 * @param data
	 */
	public void addImgToLocalCache(String url, byte[] data) {

		String uid = MD5.EncoderByMD5(url);

		// Images are written only to external storage; in cache-directory mode this call does
		// nothing.
		if (this.storeDirType != StoreDirType.cachedir) {
			File imgFile = new File(this.destDir +File.separator+ uid);
			if (imgFile.exists()) {
				imgFile.delete();
			}
			try {
				// If createNewFile returns false, nothing is written and nothing is logged.
				boolean flag = imgFile.createNewFile();
				if (flag) {
					FileUtil.writeData2LocalFile(data, imgFile.getPath());
				}
			} catch (Throwable e) {
				Log.e("error", "addImgToLocalCache error");
			}
		}

	}

	/**
	 * 获取硬盘图片缓存到内存
	 */
	public Bitmap getImgFromLocalCache(String url) {

		Bitmap bitmap = null;
		String uid = MD5.EncoderByMD5(url);

		// In cache-directory mode no image is cached on disk, so the result is always null.
		if (this.storeDirType == StoreDirType.cachedir) {
			bitmap = null;
		} else {
			File imgFile = new File(destDir + File.separator + uid);
			if (imgFile.exists()) {
				bitmap = FileUtil.readData4LocalFile2Bitmap(imgFile.getPath());
			}
		}

		return bitmap;

	}

	/**
	 * 获取小图
	 * 
	 * @param url
	 */
	public Bitmap getSmallImgFromLocalCache(String url) {

		Bitmap bitmap = null;
		String uid = MD5.EncoderByMD5(url);

		if (this.storeDirType == StoreDirType.cachedir) {
			bitmap = null;
		} else {
			File imgFile = new File(destDir + File.separator + uid);
			if (imgFile.exists()) {
				// Reads the same file as getImgFromLocalCache; only the FileUtil decoder differs.
				bitmap = FileUtil.readData4LocalFile2SmallBitmap(imgFile
						.getPath());
			}
		}

		return bitmap;

	}

	/**
	 * 判断缓存是否存在
	 * 
	 * @param url
	 */
	public boolean isLocalCacheExists(String url) {
		boolean exists = false;
		// The key here comes from MVUtils.getMD5String, while the writers use MD5.EncoderByMD5. A
		// hit needs both to produce the same string for the URL.
		String uid = MVUtils.getMD5String(url);

		if (this.storeDirType != StoreDirType.cachedir) {
			File file = new File(this.destDir.getPath() + File.separator + uid);
			if (file.exists() && !isLocalFileExpired(file)) {
				exists = true;
			}
		}

		return exists;
	}

	/**
	 * 判断图片在download中是否存在
	 * 
	 * @param url
	 */
	public boolean isFileExistsInDownloadDir(String url) {
		boolean exists = false;
		String uid = MVUtils.getMD5String(url);

		if (this.storeDirType != StoreDirType.cachedir) {
			File file = new File(this.downloadDir.getPath() + File.separator
					+ uid.substring(0, 7) + ".jpg");
			if (file.exists()) {
				exists = true;
			}
		}

		return exists;
	}

	/**
	 * 删除所有过期（两天）文件（除了文件夹）
	 */
	public void deleteAllExpiredLocalCacheFiles() {
		// Only top-level files of destDir are checked. The download folder is a directory and is
		// skipped, so saved copies are kept.
		if (this.destDir != null && destDir.isDirectory()) {
			if (this.storeDirType != StoreDirType.cachedir) {
				File[] files = destDir.listFiles();
				if (files != null) {
					long curMills = Calendar.getInstance().getTimeInMillis();
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						long lastModified = file.lastModified();
						long timeDist = curMills - lastModified;
						if (!file.isDirectory()
								&& timeDist > (2 * 24 * 60 * 60 * 1000)) {
							Log.i("clear cache", file.getName());
							file.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * 通Url获取文件
	 * 
	 * @param imgUrl
	 */
	public File getPicFileByUrl(String imgUrl) {
		File imgFile = null;
		String uid = MD5.EncoderByMD5(imgUrl);

		if (this.storeDirType != StoreDirType.cachedir) {
			imgFile = new File(destDir.getPath() + File.separator + uid);
			// Returns null both in cache-directory mode and when no cached file exists.
			if (!imgFile.exists()) {
				imgFile = null;
			}
		}
		return imgFile;
	}

	/**
	 * 将缓存图片拷贝到下载区
	 * 
	 * @param imgUrl
	 */
	public boolean copyPicFromCacheToDownloadDir(String imgUrl) {
		boolean isSuccess = false;
		// An existing download copy is never overwritten, and that case is reported as success.
		if (downloadDir != null && !isFileExistsInDownloadDir(imgUrl)) {
			String uid = MD5.EncoderByMD5(imgUrl);
			File sourceFile = new File(destDir.getPath() + File.separator
					+ uid);// 原始
			File destFile = new File(downloadDir + File.separator
					+ uid.substring(0, 7) + ".jpg");
			boolean exists = sourceFile.exists();
			try {
				if (exists) {
					int byteread = 0;
					InputStream inputStream = new FileInputStream(sourceFile);
					BufferedInputStream bufferInput = new BufferedInputStream(
							inputStream);
					OutputStream outputStream = new FileOutputStream(destFile);
					BufferedOutputStream bufferOutput = new BufferedOutputStream(
							outputStream);
					byte[] buffer = new byte[1024];
					// Copies the file byte for byte, in chunks of at most 1024 bytes.
					while ((byteread = bufferInput.read(buffer)) != -1) {
						bufferOutput.write(buffer, 0, byteread);
					}
					bufferOutput.flush();
					bufferOutput.close();
					bufferInput.close();
					outputStream.close();
					inputStream.close();
					// A missing source file leaves isSuccess false without throwing an exception.
					isSuccess = true;
				}
			} catch (Exception e) {
				Log.e("error", "copy picture error: " + e.getMessage());
				isSuccess = false;
			}
		} else if (isFileExistsInDownloadDir(imgUrl)) {
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * 获取下载文件的位置
	 * 
	 * @param imgUrl
	 */
	public String getDownloadPicPath(String imgUrl) {
		// Returns null in cache-directory mode, an empty string when no download copy exists, and
		// the file path otherwise, so callers must handle all three results.
		String path = "";
		String uid = MD5.EncoderByMD5(imgUrl);
		if (this.storeDirType == StoreDirType.cachedir) {
			path = null;
		} else {
			File imgFile = new File(downloadDir + File.separator
					+ uid.substring(0, 7) + ".jpg");
			if (imgFile.exists()) {
				path = imgFile.getPath();
			}
		}
		return path;
	}

	

	/**
	 * 获取切图本地位置
	 * 
	 * @param imgUrl
	 */
	public String getCuttedImgLocalPath(String imgUrl) {
		String path;
		// The key hashes the URL with "small" appended, which gives the cut image a file name
		// separate from the full image's.
		String uid = MVUtils.getMD5String(imgUrl + "small");
		if (this.storeDirType == StoreDirType.cachedir) {
			path = null;
		} else {
			File file = new File(destDir.getPath() + File.separator + uid);
			// The path is returned whether or not the file exists; isLocalCuttedImgExists performs
			// that check.
			path = file.getPath();
		}
		return path;
	}

	/**
	 * 判断是否已经有切图成功
	 * 
	 * @param imgUrl
	 */
	public boolean isLocalCuttedImgExists(String imgUrl) {
		boolean isExists = false;
		String filePath = getCuttedImgLocalPath(imgUrl);
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				isExists = true;
			}
		}
		return isExists;
	}

	/**
	 * 获取切图bitmap
	 * 
	 * @param url
	 */
	public Bitmap getLocalCuttedImgBitmap(String url) {
		Bitmap bitmap = null;
		try {
			// Any exception from decoding is logged, and the method then returns null.
			bitmap = BitmapFactory.decodeFile(getCuttedImgLocalPath(url));
		} catch (Exception e) {
			Log.e("error", "getLocalCuttedImgBitmap error");
		}
		return bitmap;
	}

}
