/*
 * Starts HomeActivity as the launcher would and waits for the recommend list to fill and its
 * pictures to settle. It then prints every visible, non-empty text in the window and draws the
 * whole decor view into target/home.png. Native graphics mode makes that drawing produce real
 * pixels.
 */
package cn.com.galvevio.mv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvevio.mv.ui.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: HomeActivity as the launcher starts it, against the stand-ins; prints the texts of
 * its first screen and writes target/home.png. Run by the README's start command only.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestCase {

	@Test
	public void start() throws Exception {
		HomeActivity home = startHome();
		final ListView list = (ListView) home.getCurrentActivity().findViewById(R.id.recommend_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		// A real one-second pause gives picture downloads on other threads time to finish before
		// the final wait.
		Thread.sleep(1000);
		waitFor(() -> true);
		View root = home.getWindow().getDecorView();
		print(root);
		// The bitmap takes the laid-out decor view's size, with ARGB_8888 for full colour and
		// alpha.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target/home.png"))) {
			// PNG is lossless, so the quality argument 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
	}

	private static void print(View view) {
		// An invisible or gone view hides its whole subtree, so the walk stops there.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
