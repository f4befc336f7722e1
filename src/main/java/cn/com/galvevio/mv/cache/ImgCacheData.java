/*
 * Holds one image in the memory cache: its URL, its uid (the MD5 string of the URL, used as the
 * CacheManager key), and the bitmap behind a SoftReference that the VM may clear under memory
 * pressure.
 */
package cn.com.galvevio.mv.cache;

import android.graphics.Bitmap;

import cn.com.galvevio.mv.util.MD5;

import java.lang.ref.SoftReference;

/**
 * 图片缓存数据（在内存）
 */
public class ImgCacheData extends CacheData {

	public SoftReference<Bitmap> bitmap;

	public ImgCacheData(String url, Bitmap bitmap) {
		uid = MD5.EncoderByMD5(url);
		this.url = url;
		this.bitmap = new SoftReference<Bitmap>(bitmap);
	}

	public Bitmap getCacheBitmap() {
		// Returns null when no reference is set or when the bitmap has been reclaimed, and callers
		// must treat that as a miss.
		return bitmap != null ? bitmap.get() : null;
	}

	public void setCacheBitmap(Bitmap bitmap) {
		this.bitmap = new SoftReference<Bitmap>(bitmap);
	}

}
