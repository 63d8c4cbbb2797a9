/*
 * Lets the user pick a wallpaper dimension from a fixed list, or reset it, and copies the result
 * into the width and height fields of the shared MyApplication object. The chosen entry is stored
 * as text such as "480 x 800", and onSharedPreferenceChanged parses it back into two ints. The
 * reset entry clears every stored preference and restores the original size kept in the
 * application object. The change listener is registered only between onResume and onPause, so the
 * parsing path runs only while the screen is in the foreground.
 */
package co.dalrevio;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String KEY_PREF_DIMENSION = "prefDimension";
	public static final String KEY_PREF_RESET = "prefResetDimension";
	private MyApplication loApp;

	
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
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		loApp = (MyApplication) getApplication();
		// Entries and entry values are the same strings, so the stored value is the visible "W x
		// H" text.
		CharSequence[] dimensions = {"240 x 320" , "360 x 640" , "240 x 400" , "320 x 240" , "320 x 480" , "960 x 800" , "480 x 800" , "640 x 480" ,
				"960 x 854","640 x 960","480 x 320","1440 x 1280","480 x 360","360 x 480","240 x 266","480 x 640","1080 x 960","800 x 480","320 x 320",
				"720 x 320","640 x 1136","240 x 432","480 x 400","1600 x 1280","240 x 480","480 x 432","1024 x 1024","352 x 416","1200 x 1024","2160 x 1920",
				"1920 x 1408","1280 x 720","1200 x 800","720 x 640","768 x 1280","2048 x 2048","480 x 272","1536 x 1280","600 x 1024"
				};

		ListPreference lp = (ListPreference) findPreference(KEY_PREF_DIMENSION);
		// The summary shows the size currently held by the application, which can differ from the
		// stored preference.
		lp.setSummary(loApp.liWallpaperWidth + " x " + loApp.liWallpaperHeight);
		lp.setEntries( dimensions );
		lp.setEntryValues(dimensions);
		Preference p = findPreference(KEY_PREF_RESET);
		p.setSummary("Reset Dimension to " + loApp.liOrigWallpaperWidth + " x " + loApp.liOrigWallpaperHeight);			 
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    if (preference.getKey().equals(KEY_PREF_RESET)) {
			    	// clear() removes every key in this preferences file, not only the dimension,
			    	// and commit() writes it synchronously.
			    	preference.getSharedPreferences().edit().clear().commit(); 
			    	int width  = loApp.liOrigWallpaperWidth;
					int height = loApp.liOrigWallpaperHeight;
					// For example, if the original size is 480 x 800 and the current one is 320 x
					// 480, both fields are overwritten; if they are already equal, nothing changes
					// and no toast appears.
					if (width != loApp.liWallpaperWidth || height != loApp.liWallpaperHeight) {
						loApp.liWallpaperHeight = height;
						loApp.liWallpaperWidth = width;
						// Shown only when the size really changed.
						Toast.makeText(getApplicationContext(), "Dimension changed.", Toast.LENGTH_SHORT).show();
					}
					// The summary is refreshed in both cases, so it shows the original size after
					// a reset.
					findPreference(KEY_PREF_DIMENSION).setSummary(width + " x " + height);
			    }
			    // Returning false leaves the default click handling in place.
				return false;
		    }
		});
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {			
		case android.R.id.home:			
	        finish();
	        return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (KEY_PREF_DIMENSION.equals(key)) {
			Preference dimensionPref = findPreference(key);			
			
		    // For example, "480 x 800" splits into "480" and "800", giving width 480 and height
		    // 800.
		    String[] values = ( sharedPreferences.getString(key, "") ).split(" x ");
		    int width  = Integer.parseInt(values[0]);
		    int height = Integer.parseInt(values[1]);
	
		    // The fields are written only when the size differs, but the summary below is set in
		    // either case.
		    if (width != loApp.liWallpaperWidth || height != loApp.liWallpaperHeight) {
		    	loApp.liWallpaperHeight = height;
		    	loApp.liWallpaperWidth = width;
		    }    	
			// Set summary to be the user-description for the selected value
			dimensionPref.setSummary(loApp.liWallpaperWidth + " x " + loApp.liWallpaperHeight);
		} 
		
	}
	 @SuppressWarnings("deprecation")
	 @Override
	    protected void onResume() {
	        super.onResume();
	        // Registering here and removing the listener in onPause pairs each registration with
	        // one removal.
	        getPreferenceScreen().getSharedPreferences()
	                .registerOnSharedPreferenceChangeListener(this);
	    }

	    @SuppressWarnings("deprecation")
	    @Override
	    protected void onPause() {
	        super.onPause();
	        getPreferenceScreen().getSharedPreferences()
	                .unregisterOnSharedPreferenceChangeListener(this);
	    }

	
	
}
