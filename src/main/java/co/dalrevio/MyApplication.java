/*
 * Holds application-wide state shared by the screens: category lists, the selected categories and
 * family filter, download bookkeeping, the wallpaper size, and the wallpaperData table of paged
 * lists that fragments fill and read by key. onCreate sets up the image loader once, before any
 * screen displays images. setDimensions and isInternetConnected are helpers for callers.
 */
package co.dalrevio;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Hashtable;

public class MyApplication extends Application {
	public long showedInterstitial = 0;
	
	public ArrayList<Category> mvWallpaperCategory = new ArrayList<Category>();
	public ArrayList<Category> mvRingtoneCategory = new ArrayList<Category>();
	/**
	 * Keys are a list name plus the fragment's dimension, category, sort, filter and search
	 * suffix; Hashtable methods are synchronized.
	 */
	public Hashtable<String, ArrayList<String>> wallpaperData = new Hashtable<String, ArrayList<String>>();
	public int currentWallpaperCategory = 0;
	public int currentRingtoneCategory = 0;
	public int familyFilter = 0;
	public DownloadManager foDownloadManager;
	
	public Hashtable<Long, Integer> downloadReferences = new Hashtable<Long, Integer>();
	public ArrayList<Integer> completedWallpaperDownloads = new ArrayList<Integer>();
	public ArrayList<Integer> completedRingtoneDownloads = new ArrayList<Integer>();
	
	/**
	 * These stay zero until setDimensions first runs, which fixes them.
	 */
	public int liOrigWallpaperWidth = 0;
	public int liOrigWallpaperHeight = 0;
	
	public int liWallpaperWidth = 0;
	public int liWallpaperHeight = 0;
	public double liWallpaperThumbHeightRatio = 0;
    
    @Override 
    public void onCreate() {
    	super.onCreate();

    	// The launcher icon stands in for empty or failed URLs, and images are cached in memory
    	// and on disk.
    	DisplayImageOptions options = new DisplayImageOptions.Builder()
    	.showImageForEmptyUri(R.drawable.ic_launcher)
    	.showImageOnFail(R.drawable.ic_launcher)
    	.resetViewBeforeLoading(false) 
    	.delayBeforeLoading(0)
    	.cacheInMemory(true)
    	.cacheOnDisc(true)
    	.build();

    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
    	.defaultDisplayImageOptions(options)
    	.build();
    	// This must happen before any displayImage call; Application.onCreate runs before any
    	// activity starts.
    	ImageLoader.getInstance().init(config); // Do it on Application start 
    }
    
    public void setDimensions(int w, int h) {
    	liWallpaperWidth = w;
    	liWallpaperHeight = h;
    	
    	// Only the first size passed is kept, and later calls leave it alone.
    	if(liOrigWallpaperWidth == 0 && liOrigWallpaperHeight == 0)
    	{
    		liOrigWallpaperWidth = w;
    		liOrigWallpaperHeight = h;
    	}
    	
    	// Multiplying by 1.0 forces floating division, so 1080x1920 gives about 1.78; a width of 0
    	// yields an infinite or NaN ratio, not an exception.
    	liWallpaperThumbHeightRatio = 1.0 * h / w;
    }
    
    public boolean isInternetConnected(boolean showMessage) {
        ConnectivityManager connMgr = (ConnectivityManager) 
                getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // A null active network means no connection; the toast appears only when showMessage
            // is true.
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                if(showMessage) Toast.makeText(getApplicationContext(), "No Internet connection!", Toast.LENGTH_LONG).show();
            }
            return false;
    }
}
