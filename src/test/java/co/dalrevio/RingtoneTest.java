/*
 * Drives the ringtone section through the splash screen's button against the stub API server and
 * checks what the user sees. It covers the Popular list and its paging, and category picks,
 * including one made while an earlier page is still loading. It also tests the family filter
 * offline, online and across recreation, and the play button's loader and icons. Further tests
 * follow a download that fails, is retried and ends after the section is left, set the file as the
 * alarm sound, run a search and check how often the interstitial shows.
 */
package co.dalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class RingtoneTest extends AppTest {
	static ActivityController<RingtoneMainActivity> openRingtones() throws Exception {
		ActivityController<RingtoneMainActivity> main = openSection("Ringtones");
		// Waits for child rows, not just adapter items, because the tests read laid-out row views.
		waitFor(() -> popular(main.get()).getChildCount() > 0);
		return main;
	}

	static RingtoneTabsAdapter tabs(RingtoneMainActivity main) {
		return (RingtoneTabsAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
	}

	static ListView popular(RingtoneMainActivity main) {
		return (ListView) tabs(main).getFrag(0).getView().findViewById(R.id.list);
	}

	/**
	 * getChildAt only sees rows that are laid out, so the row must be on screen.
	 */
	static String label(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.label)).getText().toString();
	}

	static View rowView(ListView list, int row, int id) {
		return list.getChildAt(row).findViewById(id);
	}

	static ListView pickCategory(RingtoneMainActivity main, int row) {
		ListView categories = (ListView) tabs(main).getItem(0).getView().findViewById(android.R.id.list);
		// The stub serves four ringtone categories; clicking before their rows exist would leave
		// no child view to pass.
		waitFor(() -> categories.getChildCount() == 4);
		categories.performItemClick(categories.getChildAt(row), row, row);
		return categories;
	}

	@Test
	public void browseOpensOnPopularAndPagesOnScroll() throws Exception {
		RingtoneMainActivity main = openRingtones().get();
		assertEquals("Ringtones", main.getSupportActionBar().getTitle());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		ListView list = popular(main);
		// The first page holds 20 rows; scrolling to the end asks for offset 20, and the 3 further
		// rows make 23.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("Old Phone", label(list, 0));
		assertEquals("Download", ((Button) rowView(list, 0, R.id.download_button)).getText());
		WallpaperTest.scrollToEnd(list);
		waitFor(() -> list.getAdapter().getCount() == 23);
		assertTrue(api.requests.stream().anyMatch(r -> r.contains("f=ringtone&offset=20&sort=4&category=0&ff=0")));
	}

	@Test
	public void categoryRowReloadsTabsAndEmptyCategoryShowsNotice() throws Exception {
		RingtoneMainActivity main = openRingtones().get();
		// row 0 then row 1 picked while row 0's page is on its way: only row 1's ringtones show
		int requests = api.requests.size();
		whilePageOnItsWay(() -> pickCategory(main, 0), () -> pickCategory(main, 1));
		ListView categories = (ListView) tabs(main).getItem(0).getView().findViewById(android.R.id.list);
		// Row 1's category is id 2, as currentRingtoneCategory shows below; the hidden loader
		// means its page has arrived.
		waitFor(() -> api.requests.subList(requests, api.requests.size()).stream().anyMatch(r -> r.contains("sort=4&category=2")) && !shown(tabs(main).getFrag(0).getView().findViewById(R.id.browse_ringtone_loader)));
		assertEquals("Funny&Odd", app().mvRingtoneCategory.get(1).name);
		assertEquals(2, app().currentRingtoneCategory);
		assertEquals(main.getResources().getColor(android.R.color.holo_green_light),
				((android.graphics.drawable.ColorDrawable) categories.getChildAt(1).getBackground()).getColor());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		// Five rows topped by Duck Quack are category 2's page, so row 0's late page did not
		// replace it.
		assertEquals(5, popular(main).getAdapter().getCount());
		assertEquals("Duck Quack", label(popular(main), 0));

		// Row 3's category has no ringtones: the list empties and the notice shows.
		pickCategory(main, 3);
		View empty = tabs(main).getFrag(0).getView().findViewById(R.id.no_ringtone_found);
		waitFor(() -> shown(empty));
		assertEquals(0, popular(main).getAdapter().getCount());
	}

	@Test
	public void familyFilterReloadsWithTheOtherValueAndSurvivesRecreation() throws Exception {
		ActivityController<RingtoneMainActivity> main = openRingtones();
		// offline the filter stays, and so does its tick
		Runnable online = goOffline();
		pickMenuItem(main.get(), R.id.family_filter);
		// The tick stays on because familyFilter did not change while offline.
		assertTrue(menuItem(main.get(), R.id.family_filter).isChecked());
		online.run();
		pickMenuItem(main.get(), R.id.family_filter);
		assertEquals(1, app().familyFilter);
		// The reload with the other filter value gives a new first page of 20.
		waitFor(() -> popular(main.get()).getAdapter().getCount() == 20 && label(popular(main.get()), 0).equals("Loud Burp"));
		main.recreate();
		// A condition that holds at once just runs the main looper a single time.
		waitFor(() -> true);
		// The untick was saved with the state and applied to the new menu.
		assertFalse(menuItem(main.get(), R.id.family_filter).isChecked());
	}

	@Test
	public void playShowsLoaderThenPauseAndStopsOrSwitches() throws Exception {
		// Every source gets a 5000 ms duration and a 500 ms preparation delay, so idling the
		// looper for a second completes preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 500));
		RingtoneMainActivity main = openRingtones().get();
		ListView list = popular(main);
		rowView(list, 0, R.id.play).performClick();
		waitFor(() -> shown(rowView(list, 0, R.id.play_ringtone_loader)));
		// While preparing, the loader takes the play button's place.
		assertFalse(shown(rowView(list, 0, R.id.play)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> shown(rowView(list, 0, R.id.play)));
		assertFalse(shown(rowView(list, 0, R.id.play_ringtone_loader)));
		assertEquals(R.drawable.ic_action_pause_over_video, shadowOf(((ImageView) rowView(list, 0, R.id.play)).getDrawable()).getCreatedFromResId());

		rowView(list, 1, R.id.play).performClick();
		waitFor(() -> shown(rowView(list, 1, R.id.play_ringtone_loader)));
		// Starting row 1 puts row 0 back to the play icon.
		assertEquals(R.drawable.ic_action_play_over_video, shadowOf(((ImageView) rowView(list, 0, R.id.play)).getDrawable()).getCreatedFromResId());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> shown(rowView(list, 1, R.id.play)));
		// A tap on the playing row stops it: the play icon comes back, with no loader.
		rowView(list, 1, R.id.play).performClick();
		waitFor(() -> shadowOf(((ImageView) rowView(list, 1, R.id.play)).getDrawable()).getCreatedFromResId() == R.drawable.ic_action_play_over_video);
		assertFalse(shown(rowView(list, 1, R.id.play_ringtone_loader)));
	}

	@Test
	public void downloadThenSetAsAlarm() throws Exception {
		ActivityController<RingtoneMainActivity> left = openRingtones();
		ListView before = popular(left.get());
		rowView(before, 0, R.id.download_button).performClick();
		// The first request has id 0 and the retry id 1, as endDownload and completeDownload below
		// use them.
		waitFor(() -> ((Button) rowView(before, 0, R.id.download_button)).getText().equals("Downloading"));
		// a download that fails can be asked for again
		endDownload(0, android.app.DownloadManager.STATUS_FAILED);
		waitFor(() -> ((Button) rowView(before, 0, R.id.download_button)).getText().equals("Download"));
		rowView(before, 0, R.id.download_button).performClick();
		// one that ends after the section is left shows as done when it is opened again
		left.pause().stop().destroy();
		File file = completeDownload(1, "ToneVault/ringtones/Old Phone 1.mp3");
		RingtoneMainActivity main = openRingtones().get();
		ListView list = popular(main);
		// Reopened, the row shows SET for the download that finished in the meantime.
		waitFor(() -> ((Button) rowView(list, 0, R.id.download_button)).getText().equals("SET"));

		rowView(list, 0, R.id.download_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Set as...", shadowOf(dialog).getTitle());
		// The dialog lists three uses; item 2 is the alarm, as the toast confirms.
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(2);
		assertEquals("Set as alarm sound", ShadowToast.getTextOfLatestToast());
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_ALARM);
		// the file was recorded in MediaStore, and that record is the default alarm sound
		ContentValues record = shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(file.getAbsolutePath(), record.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(record.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		// The default alarm URI is the inserted record's URI: the insert's table URI with "/1"
		// appended.
		assertEquals(shadowOf(main.getContentResolver()).getInsertStatements().get(0).getUri() + "/1", String.valueOf(alarm));
	}

	@Test
	public void searchShowsTheMatchingRingtones() throws Exception {
		RingtoneMainActivity main = openRingtones().get();
		pickMenuItem(main, R.id.search);
		RingtoneSearchActivity search = RingtoneTest.<RingtoneSearchActivity>next(main).get();
		EditText query = (EditText) search.findViewById(R.id.search_query);
		query.setText("soft bells");
		// The editor action is what hands the query to the search fragment.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) search.findViewById(R.id.list);
		// One row matches "soft bells".
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Soft Bells", label(list, 0));
	}

	@Test
	public void interstitialShowsOnTheFourthLoadThenEverySeventh() throws Exception {
		RingtoneMainActivity main = openRingtones().get();
		// All three browse tabs must have loaded first; these three loads show no ad.
		waitFor(() -> java.util.stream.IntStream.range(0, 3).allMatch(tab -> ((ListView) tabs(main).getFrag(tab).getView().findViewById(R.id.list)).getChildCount() > 0));
		assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());
		// Loads counted: 3 at the start, then 3 per pick. The 4th load falls in round 0 and the
		// 11th in round 2, so the shown count reads 1, 1, 2.
		int[] shownAfter = { 1, 1, 2 };
		for (int round = 0; round < 3; round++) {
			int requests = api.requests.size();
			// Each pick reloads all three browse tabs, which makes the three requests the wait
			// below counts.
			pickCategory(main, round % 2);
			waitFor(() -> api.requests.size() == requests + 3 && java.util.stream.IntStream.range(0, 3)
					.noneMatch(tab -> shown(tabs(main).getFrag(tab).getView().findViewById(R.id.browse_ringtone_loader))));
			// Each log entry under this tag is taken as one shown ad.
			assertEquals(shownAfter[round], ShadowLog.getLogsForTag("InterstitialAd").size());
		}
	}
}
