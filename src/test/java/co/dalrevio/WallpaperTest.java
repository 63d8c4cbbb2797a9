/*
 * Drives the wallpaper section through the splash screen against the stub API server. It covers
 * the Popular grid and its paging until a short page, category picks with a page still in flight,
 * the family filter and an offline open. On the detail screen it follows a download that fails, is
 * retried and finishes after the screen is left, then sets the wallpaper. It also runs a search
 * and changes the size in settings, then resets it.
 */
package co.dalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WallpaperTest extends AppTest {
	static ActivityController<WallpaperMainActivity> openWallpapers() throws Exception {
		ActivityController<WallpaperMainActivity> main = openSection("Wallpapers");
		// Waits on adapter items only; openFirstDetail waits again for laid-out cells before
		// clicking.
		waitFor(() -> popular(main.get()).getAdapter().getCount() > 0);
		return main;
	}

	static WallpaperTabsAdapter tabs(WallpaperMainActivity main) {
		return (WallpaperTabsAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
	}

	static GridView popular(WallpaperMainActivity main) {
		// getFrag(0) is loFrags[0], the fragment of page 1, whose sort is the first entry of
		// SORTS.
		return (GridView) tabs(main).getFrag(0).getView().findViewById(R.id.grid_view);
	}

	/** Thumbnail links the Popular tab's grid holds. */
	static List<String> thumbs(WallpaperMainActivity main) {
		List<String> thumbs = new ArrayList<>();
		GridView grid = popular(main);
		// The grid's items are the thumbnail URLs.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) thumbs.add((String) grid.getAdapter().getItem(i));
		return thumbs;
	}

	/** Plays a user's scroll that stops with the grid's last item in view. */
	static void scrollToEnd(AbsListView list) throws Exception {
		// The app's scroll listener sits in this private field of AbsListView, which has no
		// getter, so reflection reads it.
		java.lang.reflect.Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
		int count = list.getAdapter().getCount();
		// With count 20 this reports items 14 to 19 as visible, so the last one is in view; the
		// scroll then settles, as it does when a user stops.
		listener.onScroll(list, count - 6, 6, count);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void browseOpensOnPopularAndPagesOnScroll() throws Exception {
		WallpaperMainActivity main = openWallpapers().get();
		assertEquals("Wallpapers", main.getSupportActionBar().getTitle());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		GridView grid = popular(main);
		assertEquals(20, grid.getAdapter().getCount());
		// The first request asks for offset 0 at the application's width, with sort 4, category 0
		// and ff 0.
		assertTrue(api.requests.stream().anyMatch(r -> r.contains("f=wallpaper&offset=0&dim=" + app().liWallpaperWidth + "x") && r.contains("sort=4&category=0&ff=0")));
		scrollToEnd(grid);
		// The second page adds only 4 items.
		waitFor(() -> grid.getAdapter().getCount() == 24);
		// the second page was short: a further scroll asks for nothing more
		int requests = api.requests.size();
		scrollToEnd(grid);
		// Runs the looper once, so a new request, if any, would have been sent.
		waitFor(() -> true);
		assertEquals(requests, api.requests.size());
	}

	@Test
	public void categoryRowReloadsTabsAndMovesToPopular() throws Exception {
		WallpaperMainActivity main = openWallpapers().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(0);
		ListView categories = tabs(main).getItem(0).getView().findViewById(android.R.id.list);
		// The stub serves three wallpaper categories.
		waitFor(() -> categories.getChildCount() == 3);
		// row 0 then row 1 picked while row 0's page is on its way: only row 1's wallpapers show
		int requests = api.requests.size();
		whilePageOnItsWay(() -> categories.performItemClick(categories.getChildAt(0), 0, 0), () -> categories.performItemClick(categories.getChildAt(1), 1, 1));
		// Row 1 carries category id 2; the hidden loader means its page has arrived.
		waitFor(() -> api.requests.subList(requests, api.requests.size()).stream().anyMatch(r -> r.contains("sort=4&category=2")) && !shown(tabs(main).getFrag(0).getView().findViewById(R.id.browse_wallpaper_loader)));
		assertEquals(2, app().currentWallpaperCategory);
		assertEquals(main.getResources().getColor(android.R.color.holo_orange_light),
				((android.graphics.drawable.ColorDrawable) categories.getChildAt(1).getBackground()).getColor());
		// The pick moves the pager from the category page back to Popular.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(7, thumbs(main).size());
		// Seven thumbnails, each with thumb/ in its URL, make up category 2's page.
		assertTrue(thumbs(main).stream().allMatch(thumb -> thumb.contains("thumb/")));
		View empty = tabs(main).getFrag(0).getView().findViewById(R.id.no_wallpaper_found);
		assertFalse(shown(empty));

		// Row 2's category has no wallpapers, so the grid empties and the notice shows.
		categories.performItemClick(categories.getChildAt(2), 2, 2);
		waitFor(() -> shown(empty));
		assertEquals(0, popular(main).getAdapter().getCount());
	}

	@Test
	public void familyFilterReloadsWithTheOtherValueAndSurvivesRecreation() throws Exception {
		ActivityController<WallpaperMainActivity> main = openWallpapers();
		pickMenuItem(main.get(), R.id.family_filter);
		assertEquals(1, app().familyFilter);
		// One pick turns the filter from 0 to 1 and reloads with ff=1.
		waitFor(() -> api.requests.stream().anyMatch(r -> r.contains("sort=4&category=0&ff=1")) && popular(main.get()).getAdapter().getCount() == 20);
		scrollToEnd(popular(main.get()));
		// Paging works with the new filter: its second page brings 7 more items.
		waitFor(() -> popular(main.get()).getAdapter().getCount() == 27);

		main.recreate();
		waitFor(() -> true);
		// The untick survives recreation through the saved state.
		assertFalse(menuItem(main.get(), R.id.family_filter).isChecked());
	}

	@Test
	public void openedOfflineTheGridStaysEmpty() throws Exception {
		SplashScreen splash = startSplash().get();
		goOffline();
		// Opens the section from the already loaded splash screen while offline, so the grid gets
		// no page and a toast says why.
		splash.openWallpapers(null);
		WallpaperMainActivity main = WallpaperTest.<WallpaperMainActivity>next(splash).get();
		assertEquals(0, popular(main).getAdapter().getCount());
		assertEquals("No Internet connection!", ShadowToast.getTextOfLatestToast());
	}

	static ActivityController<WallpaperDetailActivity> openFirstDetail(WallpaperMainActivity main) throws Exception {
		waitFor(() -> popular(main).getChildCount() > 0);
		// A cell can only be clicked once it is laid out.
		popular(main).getChildAt(0).performClick();
		return next(main);
	}

	@Test
	public void detailDownloadsThenSetsTheWallpaper() throws Exception {
		WallpaperMainActivity main = openWallpapers().get();
		ActivityController<WallpaperDetailActivity> opened = openFirstDetail(main);
		WallpaperDetailActivity first = opened.get();
		assertEquals("Northern Lights", first.getTitle());
		Button download = (Button) first.findViewById(R.id.wallpaper_download_button);
		assertEquals("DOWNLOAD", download.getText());

		download.performClick();
		// The label switches at once, before the download manager answers.
		assertEquals("DOWNLOADING...", download.getText());
		ViewPager pages = (ViewPager) first.findViewById(R.id.wallpaper_detail_pager);
		pages.setCurrentItem(1);
		assertEquals("Ocean Waves", first.getTitle());
		assertEquals("DOWNLOAD", download.getText());
		pages.setCurrentItem(0);
		// The label belongs to each wallpaper: page 1 shows DOWNLOAD, and back on page 0 the
		// pending download shows again.
		assertEquals("DOWNLOADING...", download.getText());
		// a download that fails can be asked for again
		endDownload(0, android.app.DownloadManager.STATUS_FAILED);
		waitFor(() -> download.getText().equals("DOWNLOAD"));
		download.performClick();
		// one that ends after the screen is left shows as done when it is opened again
		opened.pause().stop().destroy();
		// Request 1 is the retry; its file lands under Downloads at the path checked here.
		File file = completeDownload(1, "DalreVio/wallpaper/Northern Lights 18.jpeg");
		WallpaperDetailActivity detail = openFirstDetail(main).get();
		Button button = (Button) detail.findViewById(R.id.wallpaper_download_button);
		// Reopened, the detail screen shows SET for the download that finished in the meantime.
		assertEquals("SET", button.getText());

		button.performClick();
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(detail)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// The system wallpaper is set at the application's width.
		assertEquals(app().liWallpaperWidth, wallpaper.getWidth());
		assertEquals("Wallpaper is set", ShadowToast.getTextOfLatestToast());

		file.delete();
		// With the file gone, SET reports it and asks for a new download.
		button.performClick();
		assertEquals("File not found. Download again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchShowsTheMatchingWallpapers() throws Exception {
		WallpaperMainActivity main = openWallpapers().get();
		pickMenuItem(main, R.id.search);
		WallpaperSearchActivity search = WallpaperTest.<WallpaperSearchActivity>next(main).get();
		EditText query = (EditText) search.findViewById(R.id.search_query);
		query.setText("blue la");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		GridView grid = (GridView) search.findViewById(R.id.grid_view);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		// The ids of the two results are cached in wallpaperData under a key built from the size
		// and the query.
		assertEquals(java.util.Arrays.asList("1", "19"), app().wallpaperData.get("ids" + app().liWallpaperWidth + "x" + app().liWallpaperHeight + "040blue la"));
	}

	@Test
	public void settingsSizeIsAskedForOnReturnAndResetPutsTheOriginalBack() throws Exception {
		ActivityController<WallpaperMainActivity> main = openWallpapers();
		String original = app().liWallpaperWidth + "x" + app().liWallpaperHeight;
		pickMenuItem(main.get(), R.id.settings);
		// The main screen is paused and stopped, as it would be when settings opens over it.
		main.pause().stop();
		ActivityController<SettingsActivity> settings = WallpaperTest.<SettingsActivity>next(main.get());
		ListPreference size = (ListPreference) settings.get().findPreference(SettingsActivity.KEY_PREF_DIMENSION);
		size.setValue("480 x 800");
		// Choosing a size updates the application at once and shows it as the summary.
		assertEquals(480, app().liWallpaperWidth);
		assertEquals("480 x 800", size.getSummary());
		settings.pause().stop().destroy();

		main.restart().resume();
		// Back on the main screen, the grid reloads at the chosen size and its thumbnail URLs
		// carry it.
		waitFor(() -> api.requests.stream().anyMatch(r -> r.contains("offset=0&dim=480x800&sort=4")) && popular(main.get()).getAdapter().getCount() == 20);
		assertTrue(thumbs(main.get()).get(0).endsWith("dim=480x800"));

		pickMenuItem(main.get(), R.id.settings);
		settings = WallpaperTest.<SettingsActivity>next(main.get());
		Preference reset = settings.get().findPreference(SettingsActivity.KEY_PREF_RESET);
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		// Reset puts back the size the section opened with.
		assertEquals(original, app().liWallpaperWidth + "x" + app().liWallpaperHeight);
	}
}
