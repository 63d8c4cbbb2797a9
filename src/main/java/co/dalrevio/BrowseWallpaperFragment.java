/*
 * Shows a paged grid of wallpaper thumbnails fetched from a server and cached in the application
 * object. Each list lives in MyApplication.wallpaperData under a key built from a list name plus
 * dimension, category, sort, family filter and search text, so every combination keeps its own
 * pages. onCreateView builds the adapter, which sets the dimension string, and starts the first
 * load when no thumbs are cached. reload, doSearch and the scroll listener start later loads
 * through loadData. LoadData appends each page to six parallel lists, and the adapter, scroll
 * check and click handler read them back with the same key.
 */
package co.dalrevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseWallpaperFragment extends Fragment {
	

	/**
	 * Read from the "index" argument in onCreate; it is part of every list key and is sent as the
	 * sort parameter.
	 */
	private int sort;
    private ImgAdapter adapter;
    private ProgressBar progress;
    private TextView no_wallpaper;
    
	private MyApplication loApp;
	/**
	 * Set in onPreExecute and by the scroll listener, and cleared in onPostExecute or when
	 * loadData finds no connection; while true, taps are ignored and the scroll listener requests
	 * no further page.
	 */
	private boolean isLoading = false;
	/**
	 * Set once a page returns fewer than 20 items, which stops scroll loading until reload or
	 * doSearch clears it.
	 */
	private boolean dataEnd = false;
	private int category;
	private int familyFilter;
	/**
	 * Width and height joined by "x", so 1080 and 1920 give "1080x1920"; first set in the
	 * ImgAdapter constructor, so onResume relies on onCreateView having run before it.
	 */
	private String lsDimension;
	private String lsSearch = "";
	private Activity _activity;
	/**
	 * Cleared by doSearch so that no interstitial follows search results.
	 */
	private boolean showInterstitial = true;
	/**
	 * The last page request started, kept so that loadData can cancel it before starting another.
	 */
	private LoadData loadTask;
    
    /**
     * Stores the sort index as the "index" argument, which onCreate reads back with 0 as the
     * default when it is absent.
     */
    public BrowseWallpaperFragment newInstance(int sort) {
        BrowseWallpaperFragment fragment = new BrowseWallpaperFragment();
        Bundle args = new Bundle();
        args.putInt("index", sort);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            sort = args.getInt("index", 0);
        }
        
        _activity = getActivity();
        
        // The application object holds the shared lists, the selected category and filter, and the
        // wallpaper size.
        loApp = (MyApplication) getActivity().getApplicationContext();
        
        //Initialize the first category
        category = loApp.currentWallpaperCategory;
        familyFilter = loApp.familyFilter; 
    }
    
    @Override
    public void onResume() {
        super.onResume();

        String lsNewDimension = new StringBuilder().append(loApp.liWallpaperWidth).append("x").append(loApp.liWallpaperHeight).toString();
        // A new screen size means a different key, so the lists for the new dimension are loaded.
        if(!lsDimension.equals(lsNewDimension)) {
        	lsDimension = lsNewDimension;
        	reload();
        }
    }
    
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.browse_wallpaper_fragment, container, false);
        final GridView gridview = (GridView) rootView.findViewById(R.id.grid_view);
        adapter = new ImgAdapter(rootView.getContext());
        
        progress = (ProgressBar) rootView.findViewById(R.id.browse_wallpaper_loader);
        no_wallpaper = (TextView) rootView.findViewById(R.id.no_wallpaper_found);
        
        // Loads only when this key has no cached thumbs, so returning to the fragment reuses pages
        // the application already holds; for example, "thumbs" + "1080x1920" + category 3 + sort 1
        // + filter 0 + an empty search gives "thumbs1080x1920310".
        if(loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch) == null || loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch).size() == 0) {
        	loadData();
        }
        
        gridview.setAdapter(adapter); 
        gridview.setOnScrollListener(new MyScrollListener());
          
        return rootView;
    }
    
    public void reload() {
    	// Picks up the category and filter chosen elsewhere in the app, which changes the key.
    	category = loApp.currentWallpaperCategory;
    	familyFilter = loApp.familyFilter;
    	
    	dataEnd = false;
    	// execute runs onPreExecute on the calling thread, so when connected the six lists already
    	// exist by the checks below; offline, the checks create them so getCount and the scroll
    	// check find empty lists instead of none.
    	loadData();
    	
    	//Initialize the lists for the current key
        if(loApp.wallpaperData.get("ids"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("ids"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        if(loApp.wallpaperData.get("titles"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("titles"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        if(loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("thumbs"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        if(loApp.wallpaperData.get("display"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("display"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        if(loApp.wallpaperData.get("downloads"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("downloads"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        if(loApp.wallpaperData.get("safe"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("safe"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        
        // Redraws the grid with whatever the new key already holds.
        adapter.notifyDataSetChanged();
    }
    
    public void setSearch(String search) {
    	lsSearch = search;
    }
    
    public void doSearch(String search) {
    	// Search always runs against category 0, and its results bring no interstitial.
    	category = 0;
    	lsSearch = search;
    	
    	dataEnd = false;
    	showInterstitial = false;
    	loadData();
    	
    	//Initialize the lists for the current key
        if(loApp.wallpaperData.get("ids"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("ids"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        if(loApp.wallpaperData.get("titles"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("titles"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        if(loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("thumbs"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        if(loApp.wallpaperData.get("display"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("display"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        if(loApp.wallpaperData.get("downloads"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("downloads"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        if(loApp.wallpaperData.get("safe"+lsDimension+category+sort+familyFilter+lsSearch) == null)
        	loApp.wallpaperData.put("safe"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
        
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Returns true when a request was started; returns false and resets isLoading when offline, so
     * a load the scroll listener flagged can be tried again later.
     */
    public boolean loadData() {
    	//Make sure internet is connected
        if(loApp.isInternetConnected(true)) {
        	// A page still on its way belongs to the old key, so it is cancelled before it can
        	// land under the new one.
        	if(loadTask != null)
        		loadTask.cancel(true);
        	// A new task is needed each time because an AsyncTask instance can be executed only
        	// once.
        	loadTask = new LoadData();
        	loadTask.execute();
            return true;
        }
        else 
        	isLoading = false;
        return false;
    }
    
    public class ImgAdapter extends BaseAdapter {
        private Context mContext;

        public ImgAdapter(Context c) {
            mContext = c;
            // Fixes the dimension part of the key when the adapter is built; onResume compares
            // later sizes against it.
            lsDimension = new StringBuilder().append(loApp.liWallpaperWidth).append("x").append(loApp.liWallpaperHeight).toString();
        }

        public int getCount() {
            // Counts 0 until the thumbs list for the current key has been created.
            return loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch) == null ? 0 : loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch).size();
        }

        public Object getItem(int position) {
            // The item is the thumbnail URL at this position.
            return loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch).get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            ResizableImageView imageView;

           // A fresh view is built for every position; convertView is not reused.
           imageView = new ResizableImageView(mContext); 
            ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
                    
            // Load image, decode it to Bitmap and display Bitmap in ImageView (or any other view 
            //  which implements ImageAware interface)
            imageLoader.displayImage(loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch).get(position), imageView);
         
            // The listener keeps the position, which indexes the same wallpaper in all six
            // parallel lists.
            imageView.setOnClickListener(new OnImageClickListener(position));
            
            return imageView;
        }

    }
    
    /**
     * Sizes its height to match the thumbnail's aspect ratio at the width the grid column gives.
     */
    public class ResizableImageView extends ImageView {

        public ResizableImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Drawable d = getDrawable();

            if(d!=null){
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // For example, a 300-pixel-wide cell showing a 200x400 drawable measures 300 by
                // ceil(300*400/200) = 600.
                int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
                setMeasuredDimension(width, height);
            }else{
                // Before the image has loaded there is no drawable, so the normal measurement
                // applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
    
    class OnImageClickListener implements View.OnClickListener {       
    	  int _position;
    	  
    	  public OnImageClickListener (int position) {
    		  _position = position;
    	  }
    	
		@Override
		public void onClick(View v) {
			// on selecting grid view image
            // launch full screen activity
			//If data is still being loaded, do nothing
			if(loApp.isInternetConnected(true) && !isLoading) {
					// Taps are ignored while offline, where the toast shows, or while a page is
					// loading.
					Intent i = new Intent(_activity, WallpaperDetailActivity.class);
					// passing array index
					i.putExtra("position", _position);
					// lsKey is the list key without its list-name prefix, such as "1080x1920310",
					// so the receiving screen can reach any of the six lists for this view.
					i.putExtra("lsKey",new StringBuilder().append(lsDimension).append(category).append(sort).append(familyFilter).append(lsSearch).toString());
					_activity.startActivity(i);
			}
		}
    	
    }
    
    /**
     * Fetches the next page for the current key and appends it to the six lists. The request goes
     * off the UI thread; the page is gathered there and appended in onPostExecute, where the
     * adapter reads the lists.
     */
    public class LoadData extends AsyncTask<String, Integer, String> {
    	/**
    	 * A page is collected here off the UI thread; the shared lists are touched only in
    	 * onPostExecute.
    	 */
    	private ArrayList<String> ids = new ArrayList<String>();
    	private ArrayList<String> titles = new ArrayList<String>();
    	private ArrayList<String> thumbs = new ArrayList<String>();
    	private ArrayList<String> display = new ArrayList<String>();
    	private ArrayList<String> downloads = new ArrayList<String>();
    	private ArrayList<String> safe = new ArrayList<String>();
    	
    	@Override
       protected String doInBackground(String... arg0) {
    		
    		ArrayList<NameValuePair> postParameters;
            postParameters = new ArrayList<NameValuePair>();
            JSONObject mainObject = null;
            JSONArray wallpaperArray = null;
            JSONObject wallpaperObject = null;
            
            try {
		      	 String response = "";
		      	 try{
		      		 // The offset is the number of thumbs already held for this key, so pages
		      		 // follow on: after two full pages of 20, the next request starts at offset
		      		 // 40. The search text is URL-encoded as UTF-8.
		      		 response = CustomHttpClient.executeHttpPost("http://wallpapers.example/androidapp?f=wallpaper&offset="+loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch).size()+"&dim="+lsDimension+"&sort="+sort+"&category="+category+"&ff="+familyFilter+"&search="+URLEncoder.encode(lsSearch, "UTF-8"), postParameters);
		      		 // An empty reply is treated as an empty page, which then sets dataEnd.
		      		 if(response.equals("")) response = "{\"wallpaper\":[]}";
		      	 }
		      	 catch (Exception e) {
		      	        e.printStackTrace();
		      	 }
    				// If the request threw, response is still empty, parsing fails, and the outer
    				// catch leaves dataEnd unchanged.
    				mainObject = new JSONObject(response);
    				wallpaperArray = mainObject.getJSONArray("wallpaper");
    				
    				if(wallpaperArray.length() > 0) {
    					// The six fields of each item are added in the same pass, so index i names
    					// the same wallpaper in every list.
    					for(int i=0; i < wallpaperArray.length(); i++) {
    						 wallpaperObject = wallpaperArray.getJSONObject(i);
    						 
    						 ids.add(wallpaperObject.getString("id"));
    			    		 titles.add(wallpaperObject.getString("title"));
    			    		 thumbs.add(wallpaperObject.getString("thumbnail"));
    			    		 display.add(wallpaperObject.getString("display_url"));
    			    		 downloads.add(wallpaperObject.getString("download"));
    			    		 safe.add(wallpaperObject.getString("safe"));
    					}
    				}
    				
    				//If the number of items return is less than 20 then no need to attempt loading of data anymore, unless cancelled
    				if(wallpaperArray.length() < 20 && !isCancelled()) 
    					dataEnd = true;
    				
    			}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
            
    		return null; 
       }
       
       @Override
       protected void onPreExecute() {
    	   	no_wallpaper.setVisibility(View.GONE);
    	   	
    	   	// These lists must exist before doInBackground reads the offset from them.
    	   	if(loApp.wallpaperData.get("ids"+lsDimension+category+sort+familyFilter+lsSearch) == null) loApp.wallpaperData.put("ids"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
    	   	if(loApp.wallpaperData.get("titles"+lsDimension+category+sort+familyFilter+lsSearch) == null) loApp.wallpaperData.put("titles"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
	        if(loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch) == null) loApp.wallpaperData.put("thumbs"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
	        if(loApp.wallpaperData.get("display"+lsDimension+category+sort+familyFilter+lsSearch) == null) loApp.wallpaperData.put("display"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
	        if(loApp.wallpaperData.get("downloads"+lsDimension+category+sort+familyFilter+lsSearch) == null) loApp.wallpaperData.put("downloads"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
	        if(loApp.wallpaperData.get("safe"+lsDimension+category+sort+familyFilter+lsSearch) == null) loApp.wallpaperData.put("safe"+lsDimension+category+sort+familyFilter+lsSearch, new ArrayList<String>());
           
           // Blocks taps and further scroll loads until this page is appended.
           isLoading = true;
           progress.setVisibility(View.VISIBLE);
           
       }
  
       @Override
       protected void onPostExecute(String result) {
    	   // The lists are looked up with the fields' current values, so the page joins whichever
    	   // key is active when it arrives.
    	   loApp.wallpaperData.get("ids"+lsDimension+category+sort+familyFilter+lsSearch).addAll(ids);
    	   loApp.wallpaperData.get("titles"+lsDimension+category+sort+familyFilter+lsSearch).addAll(titles);
    	   loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch).addAll(thumbs);
    	   loApp.wallpaperData.get("display"+lsDimension+category+sort+familyFilter+lsSearch).addAll(display);
    	   loApp.wallpaperData.get("downloads"+lsDimension+category+sort+familyFilter+lsSearch).addAll(downloads);
    	   loApp.wallpaperData.get("safe"+lsDimension+category+sort+familyFilter+lsSearch).addAll(safe);
    	   isLoading = false;
    	   progress.setVisibility(View.GONE);
    	   
    	   // The empty message shows only when the key has no items at all, not when a later page
    	   // comes back empty.
    	   if(loApp.wallpaperData.get("ids"+lsDimension+category+sort+familyFilter+lsSearch).size() == 0)
    		   no_wallpaper.setVisibility(View.VISIBLE);
    	   else no_wallpaper.setVisibility(View.GONE);
    	   
    	   adapter.notifyDataSetChanged();
    	   
    	   //Display ad only when not searching
    		if(showInterstitial) {
    			((WallpaperMainActivity) _activity).displayInterstitial();
    		}
       }
    }
    
    /**
     * Records the latest visible range in onScroll and checks it whenever the scroll state
     * changes.
     */
    public class MyScrollListener implements AbsListView.OnScrollListener
    {

        private int currentFirstVisibleItem = 0;
        private int currentVisibleItemCount = 0;

        private int currentScrollState;

		@Override
        public void onScroll(AbsListView view, 
                int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            this.currentFirstVisibleItem = firstVisibleItem;
            this.currentVisibleItemCount = visibleItemCount;

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) 
        {
            this.currentScrollState = scrollState;
            this.isScrollCompleted();

        }

        private void isScrollCompleted()
        {
             // More is loaded only when the last visible item is the last cached one and the grid
             // is idle: with 40 thumbs, first visible 36 and 4 visible, the sum is 40, so the next
             // page is requested.
             if( !dataEnd && ((this.currentFirstVisibleItem + this.currentVisibleItemCount) == loApp.wallpaperData.get("thumbs"+lsDimension+category+sort+familyFilter+lsSearch).size()) && this.currentScrollState == SCROLL_STATE_IDLE && !isLoading) {
            	// loadData clears this again when there is no connection.
            	isLoading = true;
                // Scrolling stopped at the end of the list: load more data
            	loadData();
                
            }
        }
    }

}
