/*
 * Shows the wallpapers of one cached listing in a swipeable pager and drives one button that
 * downloads, tracks and sets the wallpaper on the current page. The lsKey extra is appended to
 * prefixes such as "ids", "titles" and "downloads" to find parallel lists in loApp.wallpaperData,
 * all indexed by pager position. Button state comes from two shared collections:
 * downloadReferences maps a download manager id to a wallpaper id, and completedWallpaperDownloads
 * holds wallpaper ids whose files finished. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy moves ids between them as downloads end.
 */
package co.dalrevio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WallpaperDetailActivity extends ActionBarActivity {

	// declaring application variables
	private MyApplication loApp;
	/**
	 * Suffix that selects this listing's lists; it must match the key they were stored under.
	 */
	private String lsKey;
	
	private ViewPager viewPager;
	private WallpaperDetailAdapter adapter;
	private Button loDownloadButton;
	private int currSafe = 0;
	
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

		setContentView(R.layout.activity_wallpaper_detail);

		// set the cool back arrow in the actionbar
		setupActionBar();
		
		// initiale application
		loApp = ((MyApplication)getApplicationContext());
		
		viewPager = (ViewPager) findViewById(R.id.wallpaper_detail_pager);
		loDownloadButton = (Button) findViewById(R.id.wallpaper_download_button);
		loDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked first; offline taps close the screen instead of acting.
				if (loApp.isInternetConnected(true)) {
					// check if wallpaper is downloaded
					if (loApp.completedWallpaperDownloads.contains(Integer.parseInt(loApp.wallpaperData.get("ids"+lsKey).get(viewPager.getCurrentItem()))))
						// wallpaper is downloaded, set it
						setWallpaper();
					else if (loApp.downloadReferences.containsValue(Integer.parseInt(loApp.wallpaperData.get("ids"+lsKey).get(viewPager.getCurrentItem()))))
						// wallpaper is downloading
						buttonDownloading();
					else
						// download wallpaper
						downloadWallpaper();
				} else {
					finish();
				}
			}
				
		});

		Intent i = getIntent();
		// retrieve values from intent
		int position = i.getIntExtra("position", 0);
		// The position extra defaults to 0 when absent.
		lsKey = i.getStringExtra("lsKey");
		
		adapter = new WallpaperDetailAdapter(WallpaperDetailActivity.this, lsKey);
		
		setTitle(loApp.wallpaperData.get("titles" + lsKey).get(position));
		
		viewPager.setAdapter(adapter);
		
		// displaying selected image first
		viewPager.setCurrentItem(position);
		
		// The page listener is attached later, so this first page's title and button are set here
		// by hand.
		setTitle(loApp.wallpaperData.get("titles" + lsKey).get(position));

		// Downloads that ended while no detail screen was there to hear them are looked up now, as
		// onComplete would have done.
		for (Long ref : new ArrayList<Long>(loApp.downloadReferences.keySet()))
			if (!loApp.completedWallpaperDownloads.contains(loApp.downloadReferences.get(ref)))
				onComplete.onReceive(this, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ref.longValue()));

		// set button state for the selected wallpaper
		if (loApp.completedWallpaperDownloads.contains(Integer.parseInt(loApp.wallpaperData.get("ids"+lsKey).get(position))))
			buttonSet();
		else if (loApp.downloadReferences.containsValue(Integer.parseInt(loApp.wallpaperData.get("ids"+lsKey).get(position))))
			buttonDownloading();
		else
			buttonDownload();

		// Each later page repeats the three-way check: completed shows SET, pending shows
		// DOWNLOADING, otherwise DOWNLOAD.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// check for internet connectivity
				if (loApp.isInternetConnected(true)) {
					setTitle(loApp.wallpaperData.get("titles" + lsKey).get(position));
		
					if (loApp.completedWallpaperDownloads.contains(Integer.parseInt(loApp.wallpaperData.get("ids"+lsKey).get(position))))
						// wallpaper is downloaded
						buttonSet();
					else if (loApp.downloadReferences.containsValue(Integer.parseInt(loApp.wallpaperData.get("ids"+lsKey).get(position))))
						// wallpaper is downloading
						buttonDownloading();
					else
						// set button to download
						buttonDownload();
				} else {
					finish();
				}
			}
		});
		// Registered last and unregistered in onDestroy, so the receiver lives exactly as long as
		// this activity.
		registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	/**
	 * The click handler decides from the collections, not from the text these methods set.
	 */
	public void buttonSet() {
		loDownloadButton.setText("SET");
		loDownloadButton.setBackgroundColor(getResources().getColor(R.color.holo_green_dark));
	}
	public void buttonDownload() {
		loDownloadButton.setText("DOWNLOAD");
		loDownloadButton.setBackgroundColor(getResources().getColor(R.color.holo_orange_dark));
	}
	public void buttonDownloading() {
		loDownloadButton.setText("DOWNLOADING...");
		loDownloadButton.setBackgroundColor(getResources().getColor(R.color.holo_orange_dark));
	}
	
	/**
	 * Reached both from the system broadcast and from the replay loop in onCreate; both give the
	 * id in EXTRA_DOWNLOAD_ID.
	 */
	BroadcastReceiver onComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	        
				// Ids not recorded in downloadReferences are ignored.
				if (loApp.downloadReferences.containsKey(downloadId)) {
					DownloadManager.Query query = new DownloadManager.Query();  
					query.setFilterById(downloadId);
					Cursor c = loApp.foDownloadManager.query(query);
					// A ringtone's download is left to its own list.
					if (c.moveToFirst() && c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).contains("/DalreVio/wallpaper/")) {
						// Only successful or failed statuses change anything; pending or running
						// downloads leave both collections as they are.
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							// The reference stays in downloadReferences after success; every check
							// tests the completed set first, so the button still shows SET.
							loApp.completedWallpaperDownloads.add(loApp.downloadReferences.get(downloadId));
							
							// The button changes only when the download belongs to the page on
							// screen; finishing id 42 while page id 17 is shown just records 42.
							if (Integer.parseInt(loApp.wallpaperData.get("ids" + lsKey).get(viewPager.getCurrentItem())) == loApp.downloadReferences.get(downloadId)) {
								// set button to set (instead of dowload)
								buttonSet();
							}
						} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
							// A failed download is forgotten, so the button offers it again.
							if (Integer.parseInt(loApp.wallpaperData.get("ids" + lsKey).get(viewPager.getCurrentItem())) == loApp.downloadReferences.remove(downloadId))
								buttonDownload();
						}
					}
					// Closed whether or not a row was found or it was a wallpaper.
					c.close();
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onComplete);
	}
	
	private void setWallpaper() {
		
		WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);
		// The file name is title, a space, then id, e.g. "Sunset 42", the same name
		// downloadWallpaper gives the download.
		String lsTitle = loApp.wallpaperData.get("titles"+lsKey).get(viewPager.getCurrentItem()) + " " + loApp.wallpaperData.get("ids"+lsKey).get(viewPager.getCurrentItem());
		
		File wallpaper = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/DalreVio/wallpaper") + "/" + lsTitle +".jpeg");
		
		if (wallpaper.exists()){
			try {
				// Decodes the whole file and hands the bitmap to the system wallpaper manager.
				Bitmap bitmap = BitmapFactory.decodeFile(wallpaper.getAbsolutePath());
				myWallpaperManager.setBitmap(bitmap);
				Toast.makeText(getApplicationContext(), "Wallpaper is set", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
	            e.printStackTrace();
	            Toast.makeText(getApplicationContext(), "Wallpaper could not be set", Toast.LENGTH_SHORT).show();
	        }
        } else {
           Toast.makeText(getApplicationContext(), "File not found. Download again.", Toast.LENGTH_SHORT).show();
        }
	}
		
	@SuppressLint("NewApi")
	private void downloadWallpaper() {
		// URL and title come from the parallel lists at the current page.
		String lsURL = loApp.wallpaperData.get("downloads"+lsKey).get(viewPager.getCurrentItem());
		String lsTitle = loApp.wallpaperData.get("titles"+lsKey).get(viewPager.getCurrentItem());
				
		// download the wallpaper directory
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/DalreVio/wallpaper").mkdirs();
		
		// setup the request to download
		loApp.foDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// Destination name matches the file setWallpaper looks for.
		DownloadManager.Request foRequest = new DownloadManager.Request(Uri.parse(lsURL))
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "DalreVio/wallpaper/" + lsTitle + " " + loApp.wallpaperData.get("ids"+lsKey).get(viewPager.getCurrentItem()) + ".jpeg");
    
		// Notification visibility can only be set from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			foRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        long llRef = loApp.foDownloadManager.enqueue(foRequest);
        // Stored right after enqueue, so a later tap finds it through containsValue and shows
        // DOWNLOADING instead of starting again.
        loApp.downloadReferences.put(llRef, Integer.parseInt(loApp.wallpaperData.get("ids"+lsKey).get(viewPager.getCurrentItem())));
        
        buttonDownloading();
        Toast.makeText(getApplicationContext(), "Download started.", Toast.LENGTH_SHORT).show();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wallpaper_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in setupActionBar just closes this screen.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
