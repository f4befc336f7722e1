/*
 * Keeps a two-tier cache: in-memory maps in this class and files managed by LocalCacheManager.
 * Both maps are keyed by a uid, the MD5 string of a URL, and every by-URL lookup recomputes it
 * with MD5.EncoderByMD5, so an entry is found only if its uid was built the same way. A read
 * checks memory first, then a file that has not expired, whose JSON is parsed again through a
 * UIDataAdapter. addUIDataToCache writes both tiers. Writers lock the map they change, while
 * readers take no lock.
 */
package cn.com.galvevio.mv.cache;

import android.content.Context;
import android.graphics.Bitmap;

import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;
import cn.com.galvevio.mv.net.HttpResponseInfo;
import cn.com.galvevio.mv.util.MD5;

import java.util.HashMap;

/**
 * 
 * 缓存管理(text,图片)
 * 
 */
public class CacheManager {

    /**
     * Memory tier for parsed responses, mapping uid to entry. The field is public and static, so
     * it lives as long as the process and can be changed from outside this class.
     */
    public static HashMap<String, TextCacheData> textCacheStore = new HashMap<String, TextCacheData>();

    /**
     * Memory tier for images. Each entry holds its bitmap through a SoftReference, so a hit can
     * still yield a null Bitmap.
     */
    public static HashMap<String, ImgCacheData> imgCacheStore = new HashMap<String, ImgCacheData>();

    /**
     * 查找相应url的数据
     */
    public static TextCacheData getTextCacheByUrl(String url) {
        TextCacheData result = null;

        // The same URL string always gives the same key, but two different spellings of one
        // address become separate entries.
        String uid = MD5.EncoderByMD5(url);

        if (textCacheStore.containsKey(uid)) {
            result = textCacheStore.get(uid);
        }

        return result;

    }

    public static UIData getUIDataByUrl(String url) {
        UIData uiData = null;
        TextCacheData cacheData = getTextCacheByUrl(url);

        if (cacheData != null) {
            // Returns null on a miss; otherwise the stored object is cast back to UIData.
            uiData = (UIData) cacheData.getUiData();
        }

        return uiData;

    }

    public static Bitmap getBitmapByUrl(String url) {
        Bitmap bitmap = null;
        ImgCacheData imgData = getImgCacheDataByUrl(url);

        if (imgData != null) {
            // This can still be null on a hit if the soft-referenced bitmap has already been
            // reclaimed.
            bitmap = imgData.getCacheBitmap();
        }

        return bitmap;

    }

    /**
     * 查找相应url的数据
     */
    public static ImgCacheData getImgCacheDataByUrl(String url) {
        ImgCacheData result = null;
        String uid = MD5.EncoderByMD5(url);

        if (imgCacheStore.containsKey(uid)) {
            result = imgCacheStore.get(uid);
        }

        return result;

    }

    /**
     * 目前只添加一级cache，把text保存到内存
     * 
     * @param textCacheData
     */
    public static void addTextToCache(TextCacheData textCacheData) {

        String uid = textCacheData.getUid();

        synchronized (textCacheStore) {

            // Both branches end with the new entry stored under uid, so any existing entry is
            // replaced rather than kept.
            if (!textCacheStore.containsKey(uid)) {
                textCacheStore.put(uid, textCacheData);
            } else {
                textCacheStore.remove(uid);
                textCacheStore.put(uid, textCacheData);
            }

        }

    }

    /**
     * 目前只添加一级cache，把图片保存到内存（软引用）
     * 
     */
    public static void addImgToCache(ImgCacheData imgCacheData) {

        String uid = imgCacheData.getUid();

        synchronized (imgCacheStore) {
            if (!imgCacheStore.containsKey(uid)) {
                imgCacheStore.put(uid, imgCacheData);
            } else {
                imgCacheStore.remove(uid);
                imgCacheStore.put(uid, imgCacheData);
            }

        }

    }

    /**
     * 更新一级cache
     * 
     * @param textCacheData
     */
    public static void updateTextToCache(TextCacheData textCacheData) {
        String uid = textCacheData.getUid();

        synchronized (textCacheStore) {
            // Unlike addTextToCache, an absent uid stays absent, so an update never creates an
            // entry.
            if (textCacheStore.containsKey(uid)) {
                textCacheStore.put(uid, textCacheData);
            }

        }

    }

    /**
     * 更新一级cache
     * 
     * @param imgCacheData
     */
    public static void updateImgToCache(ImgCacheData imgCacheData) {
        String uid = imgCacheData.getUid();

        synchronized (imgCacheStore) {

            // A uid that is not already cached is ignored, in the same way as updateTextToCache.
            if (imgCacheStore.containsKey(uid)) {
                imgCacheStore.put(uid, imgCacheData);
            }

        }

    }

    /**
     * 删除一级cache
     * 
     * @param textCacheData
     */
    public static void removeTextToCache(TextCacheData textCacheData) {

        String uid = textCacheData.getUid();

        synchronized (textCacheStore) {

            // Removing a uid that is not present changes nothing.
            if (textCacheStore.containsKey(uid)) {
                textCacheStore.remove(uid);
            }

        }

    }

    /**
     * 删除一级cache
     * 
     * @param imgCacheData
     */
    public static void removeImgToCache(ImgCacheData imgCacheData) {

        String uid = imgCacheData.getUid();

        synchronized (imgCacheStore) {

            if (imgCacheStore.containsKey(uid)) {
                imgCacheStore.remove(uid);
            }

        }

    }

    /**
     * 根据url获取当前缓存的数据（如果localCache有值也将提上来，否则返回空）
     * 
     * @param context
     * @param url
     * @param adapter
     */
    public static UIData getCachedData(Context context, String url, UIDataAdapter adapter) {
        UIData uiData = null;

        /* 先找一级 Cache */
        uiData = CacheManager.getUIDataByUrl(url);

        if (uiData == null) {
            /* 没有就找二缓存Cache */
            if (isLocalCacheExists(context, url)) {
                LocalCacheManager localCacheManager = new LocalCacheManager(context);
                /* 同步 */
                String jsonStr = localCacheManager.getTextFromLocalCache(url);
                HttpResponseInfo responseInfo = new HttpResponseInfo();
                responseInfo.setJson(jsonStr);
                responseInfo.setUIDataAdapter(adapter);
                uiData = responseInfo.getUIData();
            } else {
                uiData = null;
            }
        }

        return uiData;
    }

    /**
     * 判定本地文件缓存是否存在且未过期
     * 
     * @param context
     * @param url
     */
    public static boolean isLocalCacheExists(Context context, String url) {
        /* 二级缓存Cache */
        LocalCacheManager localCacheManager = new LocalCacheManager(context);
        return localCacheManager.isLocalCacheExists(url);
    }

    /**
     * 缓存UIData
     * 
     * @param context
     * @param url
     * @param uidata
     */
    public static void addUIDataToCache(Context context, String url, UIData uidata) {

        // The memory entry keeps the parsed object, while the file keeps uidata.getOrigString(),
        // which is the text that getCachedData parses again later.
        TextCacheData textCacheData = new TextCacheData(url, uidata);

        CacheManager.addTextToCache(textCacheData);
        LocalCacheManager lcm = new LocalCacheManager(context);
        lcm.addTextToLocalCache(url, uidata.getOrigString());

    }

    /**
     * 删除无用的文件缓存
     * 
     * @param context
     */

    public static void deleteAllExpiredLocalCacheFiles(Context context) {
        LocalCacheManager lcm = new LocalCacheManager(context);

        // Deletes files older than two days, although reads already ignore files older than one
        // day.
        lcm.deleteAllExpiredLocalCacheFiles();
    }

    /**
     * 清空图片和文本缓存
     */
    public static void cleanImageCache() {
        // Both memory maps are emptied, not just the image map, and files on disk are left in
        // place.
        imgCacheStore.clear();
        textCacheStore.clear();
        // System.gc() only asks the VM to reclaim the dropped bitmaps and gives no guarantee that
        // it will.
        System.gc();
    }

}
