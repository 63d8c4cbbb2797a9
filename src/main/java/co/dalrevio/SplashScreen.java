/*
 * Shows a progress bar while a background task picks the wallpaper image size and loads category
 * lists into the shared application object, then swaps the bar for the menu buttons that open the
 * wallpaper and ringtone screens. When there is no connection the task never starts; a notice and
 * a retry button appear instead, and retry rebuilds the activity so the check runs again. The
 * task's onPreExecute measures the screen and the wallpaper manager's desired size on the UI
 * thread, doInBackground uses those sizes to query the server and fill loApp, and onPostExecute
 * reveals the buttons.
 */
package co.dalrevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreen extends Activity {

	// declaring application variables
	private MyApplication loApp;
	
	private ProgressBar pb;
	/**
	 * Assigned only on the connected path, which is also the only path that starts the task whose
	 * onPostExecute shows it.
	 */
	private LinearLayout buttons;
	
	/**
	 * Kept so the anonymous retry listener can reach the activity to recreate it or restart it.
	 */
	private Activity _activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set layout
		setContentView(R.layout.activity_splash);

		_activity = this;
		
		// initialise application
		loApp = ((MyApplication)getApplicationContext());
		
		// Looked up before the connection check because onPreExecute and onPostExecute both toggle
		// it.
		pb = (ProgressBar) findViewById(R.id.progressBar);

		// execute data retrieval background service/thread
		if (loApp.isInternetConnected(false)) {
			buttons = (LinearLayout) findViewById(R.id.LinearLayout1);
			
			// The string argument is never read; the task works only from its own size fields and
			// loApp.
			new LoadInitialData().execute("");
		} else {
			TextView t = (TextView)findViewById(R.id.no_connection_splash);
			t.setVisibility(View.VISIBLE);
			
			Button b = (Button)findViewById(R.id.retry_splash);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					// recreate exists from Honeycomb on; older devices get the same effect by
					// finishing and restarting with the intent that launched this screen, so
					// onCreate runs the connection check again.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						_activity.recreate();
					else {
						Intent intent = _activity.getIntent();
		    			finish();
		    			startActivity(intent);
	    			}
				}
			});
			  
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees the visible span of this screen.
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	/**
	 * Takes a View so it can serve as a click handler; the view itself is not used.
	 */
	public void openWallpapers(View v) {
		Intent i = new Intent(this, WallpaperMainActivity.class);
		startActivity(i);
	}

	public void openRingtones(View v) {
		Intent i = new Intent(this, RingtoneMainActivity.class);
		startActivity(i);
	}
	
	/**
	 * Holds pixel sizes that onPreExecute fills on the UI thread before doInBackground reads them.
	 */
	public class LoadInitialData extends AsyncTask<String, Integer, String> {
		int liScreenWidth = 0;
		int liScreenHeight = 0;
		int liDesiredWidth = 0;
		int liDesiredHeight = 0;
		int liPrefWidth = 0;
		int liPrefHeight = 0;
		
		@Override
		protected void onPostExecute(String result) {
			// display buttons
			pb.setVisibility(View.GONE);
			// Runs whether or not the requests succeeded, because doInBackground catches its own
			// exceptions and returns null.
			buttons.setVisibility(View.VISIBLE);
    	}
		
		@Override
		protected String doInBackground(String... params) {
			// Stays empty: every value travels in the query string, so each POST carries no body
			// fields.
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			
			try {
				String lsRet = "";
				String lsJson = "";
				String lsMethod = "";
				String lsDimension = "";
				
				// initialise filters
				int liCategory = 0;
				// Default filters: category 0, sort 3, family filter 0 and no search text; they
				// form both the query string and the list keys.
				int liSort = 3;
				int liFamilyFilter = 0;
				String lsSearch = "";
				
				// get ideal image size
				lsDimension = liDesiredWidth + "x" + liDesiredHeight;
				
				// initialise empty wallpaper lists for the default filters
				loApp.wallpaperData.put("ids"+lsDimension+liCategory+liSort+liFamilyFilter+lsSearch,new ArrayList<String>());
				// Each key joins a prefix with dimension, category, sort, family filter and
				// search; for a 960x800 desired size the titles key is "titles960x800030". The
				// detail screen finds lists the same way, as prefix plus lsKey.
				loApp.wallpaperData.put("titles"+lsDimension+liCategory+liSort+liFamilyFilter+lsSearch,new ArrayList<String>());
				loApp.wallpaperData.put("thumbs"+lsDimension+liCategory+liSort+liFamilyFilter+lsSearch,new ArrayList<String>());
				loApp.wallpaperData.put("display"+lsDimension+liCategory+liSort+liFamilyFilter+lsSearch,new ArrayList<String>());
				loApp.wallpaperData.put("downloads"+lsDimension+liCategory+liSort+liFamilyFilter+lsSearch,new ArrayList<String>());
				loApp.wallpaperData.put("safe"+lsDimension+liCategory+liSort+liFamilyFilter+lsSearch,new ArrayList<String>());
				
				try {
					// The first request asks for wallpapers at the wallpaper manager's desired
					// size.
					lsDimension = liDesiredWidth + "x" + liDesiredHeight;
					
					// get properties ready
					lsMethod = "wallpaper";
					lsJson = "{\"" + lsMethod + "\":[]}";
					lsRet = CustomHttpClient.executeHttpPost("http://dalrevio.example/androidapp?f="+ lsMethod + "&offset=0&dim=" + lsDimension
							+ "&sort=" + liSort + "&category=" + liCategory + "&ff=" + liFamilyFilter, postParameters);
					// An empty reply becomes an object holding an empty array, so parsing succeeds
					// and the code falls through to the screen-size request.
					if (lsRet.equals(""))
						lsRet = lsJson;
					
					JSONObject loJson = new JSONObject(lsRet);
					JSONArray jArray = loJson.getJSONArray(lsMethod);
					
					// check if json is not empty
					if(jArray.length() > 0) {
						// Results exist at the desired size, so it becomes the app's dimension.
						loApp.setDimensions(liDesiredWidth, liDesiredHeight);
					} else {
						// Fallback uses the measured screen size, whose width onPreExecute
						// doubled; a 720x1280 screen asks for "1440x1280".
						lsDimension = liScreenWidth + "x" + liScreenHeight;
						
						lsMethod = "wallpaper";
						lsJson = "{\"" + lsMethod + "\":[]}";
						lsRet = CustomHttpClient.executeHttpPost("http://dalrevio.example/androidapp?f="+ lsMethod + "&offset=0&dim=" + lsDimension
								+ "&sort=" + liSort + "&category=" + liCategory + "&ff=" + liFamilyFilter, postParameters);
						if (lsRet.equals(""))
							lsRet = lsJson;
						
						loJson = new JSONObject(lsRet);
						jArray = loJson.getJSONArray(lsMethod);
						
						// check if the screen size dimension is available else set as default dimension
						if(jArray.length() > 0) {
							// Both outcomes store the screen size.
							loApp.setDimensions(liScreenWidth, liScreenHeight);
						} else {
							loApp.setDimensions(liScreenWidth, liScreenHeight);
						}
					}
					
					// Read after the requests so a saved size overrides whichever size they chose.
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplication());
					// get image size from default preferences
					String lsPref = sharedPref.getString("prefDimension", "");
					// check if default preference exists
					if (!lsPref.equals("")) {
						// set default preference as default image size
						String lsPrefSize[] = lsPref.split(" x ");
						// The value is split on " x ", so "1080 x 1920" gives 1080 and 1920; a
						// malformed value throws, is caught below, and the size set above stays.
						loApp.setDimensions(Integer.parseInt(lsPrefSize[0]),Integer.parseInt(lsPrefSize[1]));
					}
				} catch (Exception e) {
					// A failure here only skips the dimension setup; the category request still
					// runs.
					e.printStackTrace();
				}
				
				// try to also supply custom listing categories to the adapters
				try {
					// categories
					lsMethod = "category";
					// One reply carries both category kinds under a "category" object with
					// "wallpaper" and "ringtone" arrays.
					lsRet = CustomHttpClient.executeHttpPost("http://dalrevio.example/androidapp?f="+ lsMethod, postParameters);
				} catch(Exception e) { e.printStackTrace(); }
				
				JSONObject loJson = new JSONObject(lsRet);
				
				// categories
				JSONObject categories = loJson.getJSONObject("category");
				
				// category ids wallpaper array
				JSONArray categoryWallpaperArray = categories.getJSONArray("wallpaper");
				if(categoryWallpaperArray.length() > 0) {
					// A new list replaces the old one only when the reply has entries; an empty
					// array leaves any earlier list in place.
					loApp.mvWallpaperCategory = new ArrayList<Category>();
					for (int i=0; i < categoryWallpaperArray.length(); i++) {
						// create category object
						Category loCat = new Category();
						
						// get category object from categories list
						JSONObject obj = categoryWallpaperArray.getJSONObject(i);
						
						// assign category values
						loCat.id = obj.getInt("id");
						// The escaped ampersand and its spaces become a bare "&", e.g. "Cars &amp;
						// Bikes" becomes "Cars&Bikes".
						loCat.name = obj.getString("tag").replace(" &amp; ", "&");
						
						// insert category into master tag list
						loApp.mvWallpaperCategory.add(loCat);
					}
				}
				
				// category ids ringtone array
				JSONArray categoryRingtoneArray = categories.getJSONArray("ringtone");
				if(categoryRingtoneArray.length() > 0) {
					// Same rule as the wallpaper list: an empty ringtone array keeps the previous
					// list.
					loApp.mvRingtoneCategory = new ArrayList<Category>();
					for (int i=0; i < categoryRingtoneArray.length(); i++) {
						// create category object
						Category loCat = new Category();
						
						// get category object from categories list
						JSONObject obj = categoryRingtoneArray.getJSONObject(i);
						
						// assign category values
						loCat.id = obj.getInt("id");
						// Same ampersand rewrite as the wallpaper names.
						loCat.name = obj.getString("tag").replace(" &amp; ", "&");
						
						// insert category into master tag list
						loApp.mvRingtoneCategory.add(loCat);
					}
				}
			} catch (Exception e) {
				// Any JSON or key error stops category parsing here, leaving whatever lists were
				// already filled.
				e.printStackTrace();
			}
			
			// The result is unused; onPostExecute only toggles views.
			return null;
		}
		
		@Override
	    protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so every size field is set before any
			// request.
			pb.setVisibility(View.VISIBLE);
			
			// get size of screen in pixels
			WindowManager w = getWindowManager();
			Display d = w.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			d.getMetrics(metrics);
			// getMetrics leaves out system decorations, so these values are a starting point that
			// the calls below replace where they work.
			liScreenWidth = metrics.widthPixels;
			liScreenHeight = metrics.heightPixels;

			// includes window decorations (statusbar bar/menu bar)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				try {
					// getRawWidth and getRawHeight are reached by reflection on API 14 to 16; on
					// any failure the metrics values stay.
					liScreenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
					liScreenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
				} catch (Exception ignored) {}

			// includes window decorations (statusbar bar/menu bar)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				try {
					Point realSize = new Point();
					// From API 17 getRealSize gives the full display size, called through
					// reflection like the raw getters.
					Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
					liScreenWidth = realSize.x;
					liScreenHeight = realSize.y;
				} catch (Exception ignored) {}
			
			// multiply it by 2 so we can crop the image down and scroll
			liScreenWidth *= 2;
			
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(_activity); 
			
			// This desired minimum size is the first size doInBackground tries.
			liDesiredWidth = wallpaperManager.getDesiredMinimumWidth(); 
		    liDesiredHeight = wallpaperManager.getDesiredMinimumHeight();
	    }
	}
}
