/*
 * Hosts the wallpaper section: four action-bar tabs over a ViewPager whose pages come from
 * WallpaperTabsAdapter, with tab picks moving the pager and page swipes moving the tab. The
 * family-filter tick is kept in ffIsChecked, restored from the saved state, put on the menu in
 * onPrepareOptionsMenu and saved from the menu item. The options menu opens search and settings,
 * and a filter change is passed to the category fragment of page 0. displayInterstitial counts
 * calls to decide when to show a loaded ad, and EasyTracker is told of each start and stop.
 */
package co.dalrevio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Wallpaper section: tabs Categories / Popular / Most Downloaded / Newest over a pager of
 * WallpaperTabsAdapter, opening on Popular.
 */
public class WallpaperMainActivity extends ActionBarActivity implements ActionBar.TabListener {
	private ActionBar actionBar;
	private Menu menu;
	private boolean ffIsChecked = true;
	private InterstitialAd interstitial;
	private String[] tabs = { "Categories", "Popular", "Most Downloaded", "Newest" };

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ringtone_main);
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 4 keeps all four pages alive, so each tab's fragment keeps its view and data
		// while another tab is shown.
		viewPager.setOffscreenPageLimit(4);
		actionBar = getSupportActionBar();
		viewPager.setAdapter(new WallpaperTabsAdapter(getSupportFragmentManager()));

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
		}
		// This goes through onTabSelected, so the pager opens on page 1; the adapter must be set
		// before this call.
		actionBar.setSelectedNavigationItem(1);
		actionBar.setTitle("Wallpapers");

		// Replaces the default tick; the menu only shows it once onPrepareOptionsMenu runs.
		if (savedInstanceState != null) {
			ffIsChecked = savedInstanceState.getBoolean("ff");
		}

		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Shows the ad on the 4th call, then on every seventh call after that.
	 */
	private int called = 3;
	public void displayInterstitial() {
		called++;
		// Worked count: called is 4, 5, 6, 7 on the first four calls, so the fourth call shows the
		// ad, and called reaches 14 on the eleventh. An ad that is not loaded at that call misses
		// its turn.
		if (interstitial.isLoaded() && (called % 7) == 0) {
			interstitial.show();
		}
		if (!interstitial.isLoaded()) {
			interstitial.loadAd(new AdRequest.Builder().build());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Reads the tick from the live menu, so onCreateOptionsMenu must have run before the state
		// is saved.
		savedInstanceState.putBoolean("ff", menu.findItem(R.id.family_filter).isChecked());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.browse_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.family_filter).setChecked(ffIsChecked);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search:
			startActivity(new Intent(this, WallpaperSearchActivity.class));
			return true;
		case R.id.family_filter:
			item.setChecked(!item.isChecked());
			ffIsChecked = item.isChecked();
			ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
			WallpaperTabsAdapter mAdapter = (WallpaperTabsAdapter) viewPager.getAdapter();
			((WallpaperCategoryFragment) mAdapter.getItem(0)).updateFilter(item.isChecked());
			// updateFilter changes nothing while offline, so the item is set back to the filter in force
			item.setChecked(((MyApplication) getApplicationContext()).familyFilter == 0);
			ffIsChecked = item.isChecked();
			return true;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		((ViewPager) findViewById(R.id.pager)).setCurrentItem(tab.getPosition());
	}
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
