package cn.com.galvevio.mv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import cn.com.galvevio.mv.ui.FavoriteActivity;
import cn.com.galvevio.mv.ui.HomeActivity;
import cn.com.galvevio.mv.ui.HotMvActivity;
import cn.com.galvevio.mv.ui.MusicActivity;
import cn.com.galvevio.mv.ui.RecommendActivity;
import cn.com.galvevio.mv.ui.SearchActivity;

import org.junit.Test;

public class HomeActivityTest extends AppTestCase {

	@Test
	public void fiveTabsEachRunTheirActivity() {
		HomeActivity home = startHome();
		assertEquals(5, home.getTabWidget().getTabCount());
		Class<?>[] screens = { RecommendActivity.class, MusicActivity.class, HotMvActivity.class,
				FavoriteActivity.class, SearchActivity.class };
		for (int i = 0; i < screens.length; i++) {
			home.getTabHost().setCurrentTab(i);
			Activity tab = home.getCurrentActivity();
			assertEquals(screens[i], tab.getClass());
			assertEquals(home, tab.getParent());
		}
	}
}
