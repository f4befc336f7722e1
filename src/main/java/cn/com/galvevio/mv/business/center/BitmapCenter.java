/*
 * Loads images through three tiers: an in-memory cache in CacheManager, a local file cache through
 * LocalCacheManager, and an asynchronous download through HttpImgAsyncTask. The download is
 * started only when a callback is given. Derived variants are kept in memory under the URL plus
 * "small" or "cut", so they never replace the full image stored under the plain URL. The local
 * file cache is keyed by the plain URL only. The getters return a bitmap on a cache hit, or null
 * when nothing was cached and a download may have been started. The add* methods take downloaded
 * bytes, write them locally, and put the matching full, small or cut bitmap into memory.
 */
package cn.com.galvevio.mv.business.center;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.cache.ImgCacheData;
import cn.com.galvevio.mv.cache.LocalCacheManager;
import cn.com.galvevio.mv.net.HttpImgAsyncTask;
import cn.com.galvevio.mv.net.HttpRequestCallback;
import cn.com.galvevio.mv.net.HttpSetting;
import cn.com.galvevio.mv.util.ImageUtil;

/**
 * 提供bitmap相关的逻辑 
 *
 */
public class BitmapCenter {
	
	/**
	 * Checks memory first. A hit in the local cache is also copied into memory, so the next call
	 * is served from memory.
	 */
	public static void setImageBitmap(Context context, ImageView imgView, String imgUrl, HttpRequestCallback imgRequestCallback){
	    Bitmap bitmap = CacheManager.getBitmapByUrl(imgUrl);
	    if(null != bitmap){
	        imgView.setImageBitmap(bitmap);
	        return;
	    } else {
	        LocalCacheManager lcm = new LocalCacheManager(context);
	        bitmap = lcm.getImgFromLocalCache(imgUrl);
	        if(null != bitmap){
	            imgView.setImageBitmap(bitmap);
	            addBitampToMemoryCache(bitmap, imgUrl);
	            return ;
	        } else {
	            // With a null callback nothing is requested, and the view keeps whatever it showed
	            // before.
	            if(null != imgRequestCallback) {
	                HttpSetting httpSetting = new HttpSetting();
	                httpSetting.setUrl(imgUrl);
	                httpSetting.setCallback(imgRequestCallback);
	
	                HttpImgAsyncTask httpAsyncTask = new HttpImgAsyncTask(context,
	                        httpSetting);
	
	                httpAsyncTask.execute();
	            }
	        }
	    }
	}
	
	/**
	 * Reads the small local variant and caches it under imgUrl + "small", apart from the full
	 * image.
	 */
	public static void setSmallImageBitmap(Context context, ImageView imgView, String imgUrl, HttpRequestCallback imgRequestCallback){
	    // The memory key carries the "small" suffix, but the network request below fetches the
	    // plain imgUrl.
	    Bitmap bitmap = CacheManager.getBitmapByUrl(imgUrl + "small");
	    if(null != bitmap){
	        imgView.setImageBitmap(bitmap);
	        return;
	    } else {
	        LocalCacheManager lcm = new LocalCacheManager(context);
	        bitmap = lcm.getSmallImgFromLocalCache(imgUrl);
	        if(null != bitmap){
	            imgView.setImageBitmap(bitmap);
	            addBitampToMemoryCache(bitmap, imgUrl + "small");
	            return ;
	        } else {
	            if(null != imgRequestCallback) {
	                HttpSetting httpSetting = new HttpSetting();
	                httpSetting.setUrl(imgUrl);
	                httpSetting.setCallback(imgRequestCallback);
	
	                HttpImgAsyncTask httpAsyncTask = new HttpImgAsyncTask(context,
	                        httpSetting);
	
	                httpAsyncTask.execute();
	            }
	        }
	    }
	}
	
	/**
	 * Follows the same lookup order as setImageBitmap but returns the bitmap instead of setting a
	 * view.
	 */
	public static Bitmap getImageBitmap(Context context, String imgUrl, HttpRequestCallback imgRequestCallback){
	    Bitmap bitmap = CacheManager.getBitmapByUrl(imgUrl);
	    if(null != bitmap){
	        return bitmap;
	    } else {
	        LocalCacheManager lcm = new LocalCacheManager(context);
	        bitmap = lcm.getImgFromLocalCache(imgUrl);
	        if(null != bitmap){
	            addBitampToMemoryCache(bitmap, imgUrl);
	            return bitmap;
	        } else {
	            if(null != imgRequestCallback) {
	                HttpSetting httpSetting = new HttpSetting();
	                httpSetting.setUrl(imgUrl);
	                httpSetting.setCallback(imgRequestCallback);
	                HttpImgAsyncTask httpAsyncTask = new HttpImgAsyncTask(context,
                        httpSetting);
	                httpAsyncTask.execute();
	            }
	        }
	    }
	    // Reached whenever both caches miss, whether or not a download was started.
	    return null;
	}
	
	public static void addBitmapToCache(Context context, byte[] bitmapBytes, String imgUrl){
	    try {
            // The Throwable catch also covers decode errors and OutOfMemoryError. Only the memory
            // step is skipped then, and the raw bytes are still written to the local cache below.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            addBitampToMemoryCache(bitmap, imgUrl);
        } catch (Throwable e) {
            Log.e("error", "addBitmapToCache error");
        }
		addBitmapToLocalCache(context, bitmapBytes,imgUrl);
	}
	
	/**
	 * 添加图片到内存缓存
	 * @param bitmap
	 * @param imgUrl
	 */
    public static void addBitampToMemoryCache(Bitmap bitmap, String imgUrl) {
        // imgUrl is used as the cache key exactly as given, including any "small" or "cut" suffix
        // added by callers.
        ImgCacheData imageCacheData = new ImgCacheData(imgUrl, bitmap);
        CacheManager.addImgToCache(imageCacheData);
    }
	
	/**
	 * 添加图片到本地sd卡缓存
	 * @param imgBytes
	 * @param imgUrl
	 */
	public static void addBitmapToLocalCache(Context context, byte[] imgBytes, String imgUrl){
		LocalCacheManager lcm = new LocalCacheManager(context);
		lcm.addImgToLocalCache(imgUrl, imgBytes);
	}
	
	/**
	 * 获取MV推荐列表截取过的图片
	 * @param context
	 * @param imgUrl
	 * @param imgRequestCallback
	 * @return
	 */
	public static Bitmap getCuttedImageBitmap(Context context, String imgUrl,
            HttpRequestCallback imgRequestCallback) {
        // Only the cut variant is cached in memory here, under imgUrl + "cut". On a miss, the full
        // local file is enough to rebuild it.
        Bitmap bitmap = CacheManager.getBitmapByUrl(imgUrl + "cut");
        if (null != bitmap) {
            return bitmap;
        } else {
            LocalCacheManager lcm = new LocalCacheManager(context);
            boolean isExists = lcm.isLocalCacheExists(imgUrl);
            if (isExists) {
                // The cut bitmap is produced by ImageUtil after the local copy is found, and it is
                // stored in memory under imgUrl + "cut".
                bitmap = ImageUtil.getCuttedImageBitamp(context, imgUrl);
                addBitampToMemoryCache(bitmap, imgUrl + "cut");
                return bitmap;
            } else {
                // If neither memory nor the local file has the image, it is downloaded. The cut
                // variant is then made by whatever handles the callback, for example through
                // addCuttedBitmapToCache.
                if (null != imgRequestCallback) {
                    HttpSetting httpSetting = new HttpSetting();
                    httpSetting.setUrl(imgUrl);
                    httpSetting.setCallback(imgRequestCallback);

                    HttpImgAsyncTask httpAsyncTask = new HttpImgAsyncTask(
                            context, httpSetting);

                    httpAsyncTask.execute();
                }
            }
        }
        return null;
    }
	
	/**
	 * The bytes are written locally before the cut bitmap is made. This matches
	 * getCuttedImageBitmap, which calls ImageUtil only after the local copy exists.
	 */
	public static void addCuttedBitmapToCache(Context context, byte[] bitmapBytes, String imgUrl){
	    addBitmapToLocalCache(context, bitmapBytes, imgUrl);
	    Bitmap bitmap = ImageUtil.getCuttedImageBitamp(context, imgUrl);
	    addBitampToMemoryCache(bitmap, imgUrl + "cut");
	}
	
    /**
     * 获取指定图片的小片bitmap
     * 
     * @param context
     * @param imgUrl
     * @param imgRequestCallback
     * @return
     */
    public static Bitmap getSmallImageBitmap(Context context, String imgUrl,
            HttpRequestCallback imgRequestCallback) {
        // Follows the same pattern as getCuttedImageBitmap but with the "small" variant. Here the
        // local check looks only at the full image file, not at a separately stored small file.
        Bitmap bitmap = CacheManager.getBitmapByUrl(imgUrl + "small");
        if (null != bitmap) {
            return bitmap;
        } else {
            LocalCacheManager lcm = new LocalCacheManager(context);
            boolean isExists = lcm.isLocalCacheExists(imgUrl);
            if (isExists) {
                bitmap = ImageUtil.getSmallImageBitamp(context, imgUrl);
                addBitampToMemoryCache(bitmap, imgUrl + "small");
                return bitmap;
            } else {
                if (null != imgRequestCallback) {
                    HttpSetting httpSetting = new HttpSetting();
                    httpSetting.setUrl(imgUrl);
                    httpSetting.setCallback(imgRequestCallback);

                    HttpImgAsyncTask httpAsyncTask = new HttpImgAsyncTask(
                            context, httpSetting);

                    httpAsyncTask.execute();
                }
            }
        }
        return null;
    }	
	
    /**
     * Differs from getSmallImageBitmap only in never storing the derived bitmap in memory. Each
     * local hit therefore recomputes it, while an earlier memory entry is still reused.
     */
    public static Bitmap getSmallImageBitmapWithoutCache(Context context, String imgUrl,
            HttpRequestCallback imgRequestCallback) {
        Bitmap bitmap = CacheManager.getBitmapByUrl(imgUrl + "small");
        if (null != bitmap) {
            return bitmap;
        } else {
            LocalCacheManager lcm = new LocalCacheManager(context);
            boolean isExists = lcm.isLocalCacheExists(imgUrl);
            if (isExists) {
                bitmap = ImageUtil.getSmallImageBitamp(context, imgUrl);
                return bitmap;
            } else {
                if (null != imgRequestCallback) {
                    HttpSetting httpSetting = new HttpSetting();
                    httpSetting.setUrl(imgUrl);
                    httpSetting.setCallback(imgRequestCallback);

                    HttpImgAsyncTask httpAsyncTask = new HttpImgAsyncTask(
                            context, httpSetting);

                    httpAsyncTask.execute();
                }
            }
        }
        return null;
    }
    
    /**
     * Writes the bytes first and then derives the small variant, in the same order as
     * addCuttedBitmapToCache.
     */
    public static void addSmallBitmapToCache(Context context, byte[] bitmapBytes, String imgUrl){
        addBitmapToLocalCache(context, bitmapBytes, imgUrl);
        Bitmap bitmap = ImageUtil.getSmallImageBitamp(context, imgUrl);
        addBitampToMemoryCache(bitmap, imgUrl + "small");
    }
    
    /**
     * Adds a tier before the full image: a cut image already saved on disk. The order is memory,
     * then the saved cut file, then a cut derived from the full local copy, then a download. The
     * result is the bitmap reached at any of these steps, or null.
     */
    public static Bitmap getCuttedImageBitmapFromLocalDire(Context context, String imgUrl,
            HttpRequestCallback imgRequestCallback) {
        Bitmap bitmap = CacheManager.getBitmapByUrl(imgUrl + "cut");
        if (null == bitmap) {
            LocalCacheManager lcm = new LocalCacheManager(context);
            // If the saved cut file exists but loads as null, the method returns null without
            // deriving a cut or downloading.
            if (lcm.isLocalCuttedImgExists(imgUrl)) {
                bitmap = lcm.getLocalCuttedImgBitmap(imgUrl);
                if (null != bitmap) {
                    addBitampToMemoryCache(bitmap, imgUrl + "cut");
                }
            } else {
                boolean isExists = lcm.isLocalCacheExists(imgUrl);
                if (isExists) {
                    bitmap = ImageUtil.getCuttedImageBitamp(context, imgUrl);
                    addBitampToMemoryCache(bitmap, imgUrl + "cut");
                } else {
                    if (null != imgRequestCallback) {
                        HttpSetting httpSetting = new HttpSetting();
                        httpSetting.setUrl(imgUrl);
                        httpSetting.setCallback(imgRequestCallback);

                        HttpImgAsyncTask httpAsyncTask = new HttpImgAsyncTask(
                                context, httpSetting);

                        httpAsyncTask.execute();
                    }
                }
            }
        }
        return bitmap;
    }
}
