/*
 * Tests the launcher screen. Online, it loads both category lists and the wallpaper size, then
 * shows buttons that start either section. Offline, it shows a retry that checks again. A saved
 * size setting overrides the screen's size, and an unreachable API still leaves the buttons usable
 * with no categories.
 */
package co.dalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SplashScreenTest extends AppTest {
	@Test
	public void startOnlineLoadsCategoriesThenOpensBothSections() throws Exception {
		SplashScreen splash = startSplash().get();
		assertEquals("Cars&Bikes", app().mvWallpaperCategory.get(1).name);
		assertEquals(4, app().mvRingtoneCategory.size());
		// the wallpaper manager asks for 0x0, which has no wallpapers: the screen's size is taken
		assertTrue(app().liWallpaperWidth > 0 && app().liWallpaperHeight > 0);
		ViewGroup buttons = splash.findViewById(R.id.LinearLayout1);
		assertTrue(shown(buttons));
		buttons.getChildAt(0).performClick();
		// getNextStartedActivity removes the intent it returns, so the next check sees the second
		// button's start.
		assertEquals(WallpaperMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		buttons.getChildAt(1).performClick();
		assertEquals(RingtoneMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startOfflineShowsRetryWhichChecksAgain() {
		Runnable online = goOffline();
		int requests = api.requests.size();
		ActivityController<SplashScreen> splash = org.robolectric.Robolectric.buildActivity(SplashScreen.class).setup();
		assertTrue(shown(splash.get().findViewById(R.id.no_connection_splash)));
		assertTrue(shown(splash.get().findViewById(R.id.retry_splash)));
		// While offline, no request reaches the API.
		assertEquals(requests, api.requests.size());

		online.run();
		splash.get().findViewById(R.id.retry_splash).performClick();
		waitFor(() -> shown(splash.get().findViewById(R.id.LinearLayout1)));
		assertFalse(shown(splash.get().findViewById(R.id.retry_splash)));
		assertTrue(app().mvRingtoneCategory.size() > 0);
	}

	@Test
	public void savedSizeSettingWinsOverTheScreenSize() {
		// The setting is stored before the start, so the splash screen reads it while loading.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefDimension", "480 x 800").commit();
		startSplash();
		assertEquals(480, app().liWallpaperWidth);
		assertEquals(800, app().liWallpaperHeight);
		// The original width is kept apart from the saved setting.
		assertTrue(app().liOrigWallpaperWidth != 480);
	}

	@Test
	public void unreachableApiStillShowsTheButtons() {
		String port = System.getProperty("http.proxyPort");
		// Port 1 for the proxy the tests route through makes every API connection fail; the old
		// port is put back in finally so later tests reach the stub again.
		System.setProperty("http.proxyPort", "1");
		try {
			SplashScreen splash = startSplash().get();
			assertTrue(shown(splash.findViewById(R.id.LinearLayout1)));
			assertTrue(app().mvWallpaperCategory.isEmpty());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
