package cn.com.galvevio.mv;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.ui.HomeActivity;
import cn.com.galvevio.mv.util.MD5;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StubServers;

/**
 * Base of the app's tests: the stand-ins of stubs/ up and empty, a card mounted, the memory
 * caches cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void setUpHost() {
		StubServers.start();
		StubServers.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CacheManager.cleanImageCache();
	}

	/** Runs the main looper until the condition holds, for at most thirty seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static HomeActivity startHome() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * Binds row a, whose picture is in neither cache, then at once the same view to row b, whose
	 * picture is on the card: when a's picture arrives, b's stays shown.
	 */
	public static void rebindBeforePictureArrives(ListView list, int a, int b, int picId, String pictureOfA) {
		CacheManager.cleanImageCache();
		new File(Environment.getExternalStorageDirectory(), "sina/sinaMV/" + MD5.EncoderByMD5(pictureOfA)).delete();
		View row = list.getAdapter().getView(a, null, list);
		list.getAdapter().getView(b, row, list);
		ImageView pic = (ImageView) row.findViewById(picId);
		Bitmap shown = ((BitmapDrawable) pic.getDrawable()).getBitmap();
		waitFor(() -> CacheManager.getBitmapByUrl(pictureOfA) != null);
		assertSame(shown, ((BitmapDrawable) pic.getDrawable()).getBitmap());
	}
}
