/*
 * Reads and writes whole files as byte arrays and decodes local image files into bitmaps. Every
 * method reports failure by returning false or null rather than throwing. The bitmap readers
 * either reuse the byte reader or decode straight from the path.
 */
package cn.com.galvevio.mv.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class FileUtil {
	/**
	 * 将数据写入文件
	 * 
	 * @param data
	 *            二进制数据
	 * @param absolutePath
	 *            文件路径包括文件名
	 * @return 是否写入成功
	 */
	public static boolean writeData2LocalFile(byte[] data, String absolutePath) {
		// A blank or whitespace-only path is rejected like null, so callers get false without any
		// file being created.
		if (data == null || absolutePath == null || absolutePath.trim().equals("")) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			// Opening the stream replaces any existing file at this path rather than appending to
			// it.
			fos = new FileOutputStream(absolutePath);// 获取文件输出流
			fos.write(data);
			fos.flush();
		} catch (Throwable t) {
			Log.e("write file error", "文件写入失败", t);
			// The finally block still closes the stream before this false is returned.
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable t) {
				}
			}
		}
		return true;
	}

	/**
	 * 从本地文件获取数据
	 * 
	 * @param absolutePath
	 *            文件路径包括文件名
	 * @return 文件数据，失败时为 null
	 */
	public static byte[] readData4LocalFile(String absolutePath) {
		if (absolutePath != null && !absolutePath.trim().equals("")) {
			FileInputStream fis = null;
			ByteArrayOutputStream bos = null;
			try {
				fis = new FileInputStream(absolutePath);// 获取文件输入流
				// The available() size is only an initial capacity hint, since the loop below
				// keeps reading until end of stream.
				bos = new ByteArrayOutputStream(fis.available());
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = fis.read(buffer)) != -1) {
					bos.write(buffer, 0, count);
				}
				// An empty file yields a zero-length array, not null, so null always means the
				// path was blank or reading failed.
				return bos.toByteArray();
			} catch (Throwable t) {
				Log.e("error", "文件读取失败", t);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Throwable t) {
					} finally {
						// The output buffer is created only after the input stream opens, so
						// closing it inside the input stream's cleanup covers every case where it
						// exists.
						if (bos != null) {
							try {
								bos.close();
							} catch (Throwable t) {
							}
						}
					}

				}
			}
		}

		return null;
	}

	/**
	 * 从本地文件获取数据转化成位图
	 * 
	 * @param absolutePath
	 *            文件路径包括文件名
	 * @return 位图，失败时为 null
	 */
	public static Bitmap readData4LocalFile2Bitmap(String absolutePath) {
		byte[] data = FileUtil.readData4LocalFile(absolutePath);
		if (data != null) {
			// If the bytes are not a decodable image, the decoder returns null, which is passed
			// back to the caller.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return null;
	}

	public static Bitmap readData4LocalFile2SmallBitmap(String path) {
		// 加载缩小的图片
		Bitmap bitmap = null;
		if (path != null && !path.equals("")) {
			BitmapFactory.Options justBitmapOption = new BitmapFactory.Options();
			justBitmapOption.outWidth = 100;
			justBitmapOption.outHeight = 100;
			// A sample size of 2 halves each dimension, so an 800x600 file decodes to 400x300.
			justBitmapOption.inSampleSize = 2;
			bitmap = BitmapFactory.decodeFile(path, justBitmapOption);
			System.gc();
		}
		return bitmap;
	}

}
