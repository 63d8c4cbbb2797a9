package co.dalrevio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class RingtoneMainActivity extends ActionBarActivity implements
		ActionBar.TabListener {
	private ActionBar actionBar;
	private Menu menu;
	private boolean ffIsChecked = true;
	private InterstitialAd interstitial;
	
	//action tab
	private String[] tabs = { "Categories", "Popular", "Most Downloaded", "Newest"};	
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
		// Initialization
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		// With 4 pages, a limit of 4 keeps every page alive. The adapter's stored fragments then
		// stay attached for updateFragments to reload.
		viewPager.setOffscreenPageLimit(4);
		actionBar = getSupportActionBar();
		RingtoneTabsAdapter mAdapter = new RingtoneTabsAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
				
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Adding Tabs
		for (String tab_name : tabs) {
			// Tab i selects pager page i, so this array's order must match the indexes in
			// RingtoneTabsAdapter.getItem.
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));
		}
		// set start page to popular
		actionBar.setSelectedNavigationItem(1);
		actionBar.setTitle("Ringtones");
		
		// Only the field is restored here. onPrepareOptionsMenu applies it to the menu item.
		if (savedInstanceState != null) {
			ffIsChecked = savedInstanceState.getBoolean("ff");	     
		}
		
		/**
		 * on swiping the viewpager make respective tab selected
		 * */
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					// Keeps the tab in step with swipes. onTabSelected then sets the same page
					// again.
					@Override
					public void onPageSelected(int position) {
						// on changing the page
						// make respected tab selected
						actionBar.setSelectedNavigationItem(position);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
		
		// AdMob
		interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    
	    AdRequest adRequest = new AdRequest.Builder().build();
	   
	    interstitial.loadAd(adRequest);
	    
	}
	/**
	 * Starts at 3, so the first show is on the 4th call (called = 7), then every seventh call
	 * after that (the 11th, the 18th, and so on).
	 */
	private int called = 3;
	public void displayInterstitial() {
		    // Show the ad if it's ready, on every seventh call
		    called++;
		    Log.v("ad",  Boolean.toString(interstitial.isLoaded()) );
		    if (interstitial.isLoaded()) {
		    	if ( (called % 7) == 0 ) {
		    		interstitial.show();
		    	} else {
		    		Log.v("tooSoon",  ""+called );
		    	}
		    }		   
		    // Requests a new ad whenever none is loaded, which includes right after show() has
		    // used the loaded one.
		    if ( !interstitial.isLoaded()  &&  called > 0)  {
		    	AdRequest adRequest = new AdRequest.Builder().build();
			    interstitial.loadAd(adRequest);
		    }
	}	
	 @Override
	    public void onSaveInstanceState(Bundle savedInstanceState) {
	        // Reads the checked state from the menu, so it relies on onCreateOptionsMenu having
	        // already run.
	        savedInstanceState.putBoolean("ff", menu.findItem(R.id.family_filter).isChecked());	     
	        super.onSaveInstanceState(savedInstanceState);
	    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.browse_main, menu);

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem familyFilterItem = menu.findItem(R.id.family_filter);
		familyFilterItem.setChecked(ffIsChecked);		
		return super.onPrepareOptionsMenu(menu);
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId()) {
		case R.id.search:
			Intent i = new Intent(this, RingtoneSearchActivity.class);
			startActivity(i);
			return true;	
		case R.id.family_filter:			
			// A checkable menu item does not flip its own state on click, so it is toggled here
			// and mirrored in ffIsChecked.
			if (item.isChecked()) item.setChecked(false);
			else  item.setChecked(true);
			ffIsChecked = item.isChecked();
			ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
			RingtoneTabsAdapter mAdapter = (RingtoneTabsAdapter) viewPager.getAdapter();				
			// getItem(0) returns the adapter's cached category fragment, not a new one, because
			// getItem caches it in loCategoryFrag.
			RingtoneCategoryFragment categoryFragment = (RingtoneCategoryFragment) mAdapter.getItem(0);
			categoryFragment.updateFilter(item.isChecked());
			// updateFilter changes nothing while offline, so the item is set back to the filter
			// in force.
			item.setChecked(((MyApplication) getApplicationContext()).familyFilter == 0);
			ffIsChecked = item.isChecked();
			return true;
		case R.id.settings:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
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
		// on tab selected
		// show respected fragment view
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}
}
