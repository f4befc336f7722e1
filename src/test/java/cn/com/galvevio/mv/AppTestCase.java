package cn.com.galvevio.mv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import cn.com.galvevio.mv.cache.CacheManager;
import cn.com.galvevio.mv.ui.HomeActivity;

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
}
