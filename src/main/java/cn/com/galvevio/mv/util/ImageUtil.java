/*
 * Builds bitmaps from images that LocalCacheManager has cached for a URL. One path crops the image
 * to a square and also saves that square as a JPEG in the cache. The other path decodes a reduced
 * thumbnail. Both first do a bounds-only decode to read the image size, then do a full or
 * subsampled decode. Any exception gives a null result.
 */
package cn.com.galvevio.mv.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import cn.com.galvevio.mv.cache.LocalCacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageUtil {

	public static Bitmap getCuttedImageBitamp(Context context,String url) {
		Bitmap bitmap = null;
		try {
			LocalCacheManager lcm = new LocalCacheManager(context);
			File file = lcm.getPicFileByUrl(url);
			String filePath;
			if(file != null){
				filePath = file.getPath();
			}else{
				// No cached file for this URL means there is nothing to decode, so null is
				// returned.
				return null;
			}
			final BitmapFactory.Options options = new BitmapFactory.Options();
            // Read only the dimensions of the bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int srcWidth = options.outWidth;
            // minDimens ends up as the shorter side, which is the edge of the square crop.
            int minDimens = options.outWidth;
            boolean bWidthAlign = true;
            if(options.outWidth > options.outHeight){
            	minDimens = options.outHeight;
            	bWidthAlign = false;
            }
            Matrix matrix = new Matrix();
            int translateX = 0, translateY = 0;
			if (bWidthAlign) {
				// 裁剪：竖图取顶部的正方形
				translateX = 0;
				translateY = 0;
			} else {
				// 裁剪：横图取居中的正方形
				translateY = 0;
				// Worked example: a 400x300 landscape image gives minDimens 300 and translateX
				// (400-300)/2 = 50, so columns 50 to 349 are kept.
				translateX = (srcWidth - minDimens) / 2;
			}
			matrix.postTranslate(translateX, translateY); // 裁剪

            Log.i("tran", "targetWidth: " + minDimens + " targetHeight:"+ minDimens);
			bitmap = Bitmap.createBitmap(minDimens, minDimens, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Bitmap cuttedBitmap = BitmapFactory.decodeFile(filePath);
			// This copies the minDimens square at (translateX, translateY) from the full-size
			// decode.
			cuttedBitmap = Bitmap.createBitmap(cuttedBitmap, translateX, translateY, minDimens,minDimens, new Matrix(), false);
			canvas.drawBitmap(cuttedBitmap, new Matrix(), new Paint());
			cuttedBitmap = null;
			System.gc();
			//save bitmap to local
			try{
				 // The square is written to disk only when storage is ready; otherwise it is
				 // returned without being saved.
				 if(lcm.isSDReady()) {
						FileOutputStream out = new FileOutputStream(lcm.getCuttedImgLocalPath(url));
						// JPEG quality 100 saves the square at full quality into the path the
						// cache manager derives from the URL.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
				 }

			}catch(FileNotFoundException e){
				e.printStackTrace();
				// If the output file cannot be opened, the caller gets null even though the crop
				// itself succeeded.
				bitmap = null;
			}
			
		}catch (Exception e) {
			Log.e("getCuttedImageBitamp", "getCuttedImageBitamp error");
			bitmap = null;
		}

		return bitmap;
	}


    public static Bitmap getSmallImageBitamp(Context context, String url){
        Bitmap bitmap = null;
        try {
            LocalCacheManager lcm = new LocalCacheManager(context);
            File file = lcm.getPicFileByUrl(url);
            String path;
            if(file != null){
                path = file.getPath();
            }else{
                return null;
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Read only the dimensions of the bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            boolean bWidthAlign = true;
            if(options.outWidth > options.outHeight){
                bWidthAlign = false;
            }

            // 按较长的一边缩放到约 100 像素
            final int REQUSET_SIZE = 100;
            int sample = 1;
            if(bWidthAlign){
                // Portrait and square images divide the height, which is the longer or equal side,
                // so the result is roughly 100 pixels on that side.
                sample = options.outHeight / REQUSET_SIZE;
            }else{
                sample = options.outWidth / REQUSET_SIZE;
            }
            BitmapFactory.Options newOptions  = new BitmapFactory.Options();
            // Worked example: 1200x800 gives sample 1200/100 = 12. An image under 100 pixels gives
            // 0, which the decoder treats as no subsampling.
            newOptions.inSampleSize = sample;
            newOptions.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, newOptions);
        }catch (Exception e) {
            Log.e("getCuttedImageBitamp", "getCuttedImageBitamp error");
            bitmap = null;
        }
        return  bitmap;

    }
}
