/*
 * Shows a paged list of ringtones fetched from a web API, plays a preview of any row, downloads a
 * ringtone through DownloadManager, and can set a downloaded one as the ringtone, notification or
 * alarm sound. The lists live in the application's wallpaperData map under keys made of a prefix
 * ("ids", "titles", "play", "downloads") plus category, sort, familyFilter and lsSearch. LoadData
 * appends pages to those lists, MyScrollListener asks for the next page, and RingtoneAdapter reads
 * them directly. Download state is shared through the application too: downloadReferences maps a
 * DownloadManager id to a ringtone id, and onComplete moves finished ones into
 * completedRingtoneDownloads. onCreate must run before onCreateView, which registers the receiver
 * that onDestroy unregisters.
 */
package co.dalrevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseRingtoneFragment extends Fragment {
	/**
	 * Together with sort, these three fields form the key suffix that picks which cached lists the
	 * adapter shows and which page the next request asks for.
	 */
	private int category;
	private int familyFilter;
	private String lsSearch = "";
	
	/**
	 * Holds the list cache and download bookkeeping in the application object, so both outlive
	 * this fragment and are seen again when it is recreated.
	 */
	private MyApplication loApp;
	private ListView listView;
	private ProgressBar progress;
	private TextView no_ringtone;
	/**
	 * Set only in onCreateView, so the receiver, the content resolver calls and the toasts all
	 * need the view to have been created first.
	 */
	private Activity _activity;
	/**
	 * Null until setUserVisibleHint or a play tap creates it, and set back to null whenever it is
	 * released.
	 */
	private MediaPlayer mPlayer;
	
	// 9999999 means that no ringtone is playing
	private int currPlaying = 9999999;
	private int sort;
	/**
	 * isLoading keeps the scroll listener from starting a second page while one is in flight;
	 * dataEnd stops paging once a short page has arrived.
	 */
	private boolean isLoading = false;
	private boolean dataEnd = false;
	/**
	 * When true, the host activity is asked to show an interstitial after every page that finishes
	 * loading; doSearch turns it off for the rest of this fragment's life.
	 */
	private boolean showInterstitial = true;
	
	private RingtoneAdapter adapter;
	/**
	 * Kept so that a newer load can cancel one still running.
	 */
	private LoadData loadTask;
	
	/**
	 * The sort value goes into the arguments Bundle so it survives recreation; onCreate reads it
	 * back with 0 as default.
	 */
	public BrowseRingtoneFragment newInstance(int sort) {
		BrowseRingtoneFragment rf = new BrowseRingtoneFragment();
		
		Bundle args = new Bundle();
		args.putInt("sort", sort);
		rf.setArguments(args);
		
		return rf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null) {
			sort = args.getInt("sort", 0);
		}
		
		// Category and family filter are copied here once; later changes in the application only
		// take effect through reload.
		loApp = (MyApplication)getActivity().getApplicationContext();
		category = loApp.currentRingtoneCategory;
		familyFilter = loApp.familyFilter;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Releasing also clears currPlaying, so no preview continues or shows as playing after the
		// fragment is paused.
		releaseMediaPlayer();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Redraws the rows so download states that changed while the fragment was away are shown.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		releaseMediaPlayer();
		// Pairs with the registration in onCreateView.
		_activity.unregisterReceiver(onComplete);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_activity = getActivity();
		// Registered before the list exists, but broadcasts arrive on the main thread, so
		// onReceive cannot run before this method has set the adapter.
		_activity.registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		View rootView = inflater.inflate(R.layout.browse_ringtone_fragment, container, false);
		
		listView = (ListView)rootView.findViewById(R.id.list);
		
		adapter = new RingtoneAdapter(rootView.getContext());
		
		progress = (ProgressBar)rootView.findViewById(R.id.browse_ringtone_loader);
		no_ringtone = (TextView)rootView.findViewById(R.id.no_ringtone_found);
		
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new MyScrollListener());
		
		// Downloads that ended while no list was there to hear them are looked up now, as
		// onComplete would have done.
		for(Long ref : new ArrayList<Long>(loApp.downloadReferences.keySet())) {
			// Only references whose ringtone id is not yet completed are replayed. Iterating over
			// a copy of the keys lets onComplete remove a failed reference without breaking the
			// loop.
			if(!loApp.completedRingtoneDownloads.contains(loApp.downloadReferences.get(ref))) {
				onComplete.onReceive(_activity, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ref.longValue()));
			}
		}
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Fetches the first page only when nothing is cached for the current key, so returning to
		// the fragment reuses the cached lists without a request.
		if(loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch) == null || loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch).size() == 0) {
			loadData();
		}
	}
	
	/**
	 * Returns false when offline and resets isLoading, so the next time the list stops at its end
	 * the scroll listener can try again.
	 */
	public boolean loadData() {
		boolean result = true;
		if(loApp.isInternetConnected(true)) {
			// A page still on its way belongs to the old key, so it is cancelled before it can
			// land under the new one.
			if(loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = new LoadData();
			loadTask.execute();
		} else {
			isLoading = false;
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Picks up the application's current category and family filter. Cached lists are not cleared,
	 * so if the new key already holds rows the request continues after them.
	 */
	public void reload() {
		category = loApp.currentRingtoneCategory;
		familyFilter = loApp.familyFilter;
		dataEnd = false;
		
		loadData();
	}
	
	/**
	 * Only changes the key; the adapter shows whatever is already cached for it and nothing is
	 * fetched.
	 */
	public void setSearch(String str) {
		lsSearch = str;
	}
	
	/**
	 * Resets category to 0 in both the key and the request, and suppresses the interstitial from
	 * now on.
	 */
	public void doSearch(String str) {
		category = 0;
		lsSearch = str;
		dataEnd = false;
		showInterstitial = false;
		
		loadData();
	}
	
	/**
	 * Fetches one page. doInBackground collects entries into the task's own four lists and
	 * onPostExecute appends them on the main thread, so the cache only changes there. A cancelled
	 * task does not get onPostExecute, so it leaves the cache untouched.
	 */
	public class LoadData extends AsyncTask<String, Integer, String> {
		private ArrayList<String> ids = new ArrayList<String>();
		private ArrayList<String> titles = new ArrayList<String>();
		private ArrayList<String> play = new ArrayList<String>();
		private ArrayList<String> downloads = new ArrayList<String>();
		
		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			
			try {
				String result = "";
				JSONArray ringtoneArray;
				JSONObject json;
				
				try {
					// The offset is the number of ids already cached for the key, so pages follow
					// on: with 40 ids cached the request starts at 40. The search term is
					// URL-encoded as UTF-8.
					result = CustomHttpClient.executeHttpPost("http://api.example/androidapp?f=ringtone&offset="+loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch).size()+"&sort="+sort+"&category="+category+"&ff="+familyFilter+"&search="+URLEncoder.encode(lsSearch, "UTF-8"), postParameters);
					
					// An empty response is treated as an empty page, which then marks the end of
					// the data.
					if(result.equals("")) {
						result = "{\"ringtone\":[]}";
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// If the request threw, result is still empty, parsing fails into the outer catch,
				// and dataEnd stays false so a later scroll can retry.
				json = new JSONObject(result);
				ringtoneArray = json.getJSONArray("ringtone");
				
				if(ringtoneArray.length() > 0) {
					JSONObject ringtoneObject;
					
					// The four lists are filled at the same index, so position i in each refers to
					// the same ringtone, which the adapter and click handlers rely on.
					for(int i=0; i<ringtoneArray.length(); i++) {
						ringtoneObject = ringtoneArray.getJSONObject(i);
						ids.add(ringtoneObject.getString("id"));
						titles.add(ringtoneObject.getString("title"));
						play.add(ringtoneObject.getString("play"));
						downloads.add(ringtoneObject.getString("download"));
					}
				}
				
				// a page with fewer than 20 entries is the last one, unless it was cancelled
				if(ringtoneArray.length() < 20 && !isCancelled()) {
					// For example, a page of 20 keeps paging open, while a page of 7 ends it.
					dataEnd = true;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground and creates empty lists for the key,
			// so the offset read and the addAll calls always find a list.
			no_ringtone.setVisibility(TextView.GONE);
			
			if(loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch) == null) {
				loApp.wallpaperData.put("ids"+category+sort+familyFilter+lsSearch, new ArrayList<String>());
			}
			
			if(loApp.wallpaperData.get("titles"+category+sort+familyFilter+lsSearch) == null) {
				loApp.wallpaperData.put("titles"+category+sort+familyFilter+lsSearch, new ArrayList<String>());
			}
			
			if(loApp.wallpaperData.get("play"+category+sort+familyFilter+lsSearch) == null) {
				loApp.wallpaperData.put("play"+category+sort+familyFilter+lsSearch, new ArrayList<String>());
			}
			
			if(loApp.wallpaperData.get("downloads"+category+sort+familyFilter+lsSearch) == null) {
				loApp.wallpaperData.put("downloads"+category+sort+familyFilter+lsSearch, new ArrayList<String>());
			}
			
			isLoading = true;
			progress.setVisibility(ProgressBar.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(String result) {
			loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch).addAll(ids);
			loApp.wallpaperData.get("titles"+category+sort+familyFilter+lsSearch).addAll(titles);
			loApp.wallpaperData.get("play"+category+sort+familyFilter+lsSearch).addAll(play);
			loApp.wallpaperData.get("downloads"+category+sort+familyFilter+lsSearch).addAll(downloads);
			
			adapter.notifyDataSetChanged();
			isLoading = false;
			progress.setVisibility(ProgressBar.GONE);
			
			// The empty message depends on the whole cached list for the key, not just this page,
			// so a short last page does not trigger it.
			if(loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch).size() == 0) {
				no_ringtone.setVisibility(TextView.VISIBLE);
			} else {
				no_ringtone.setVisibility(TextView.GONE);
			}
			
			// The cast needs the host activity to be a RingtoneMainActivity.
			if(showInterstitial) {
				((RingtoneMainActivity)_activity).displayInterstitial();
			}
		}
	}
	
	/**
	 * onScroll records the visible window and each scroll state change checks whether the end of
	 * the list has been reached.
	 */
	public class MyScrollListener implements AbsListView.OnScrollListener {
		private int currentFirstVisibleItem = 0;
		private int currentVisibleItemCount = 0;
		private int currentScrollState;
		
		public MyScrollListener() {
			super();
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			currentFirstVisibleItem = firstVisibleItem;
			currentVisibleItemCount = visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.currentScrollState = scrollState;
			
			this.isScrollCompleted();
		}
		
		// loads the next page once the list has stopped at its last item
		private void isScrollCompleted() {
			// Example: with 20 cached ids, first visible 14 and 6 visible, 14 + 6 = 20, so an idle
			// stop loads the next page. isLoading is set before loadData so a second idle event
			// cannot start another load.
			if(!dataEnd && this.currentFirstVisibleItem + this.currentVisibleItemCount == loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch).size() && this.currentScrollState == SCROLL_STATE_IDLE && !isLoading) {
				isLoading = true;
				
				loadData();
			}
		}
	}
	
	/**
	 * Its ArrayAdapter storage stays empty; getCount and getView read straight from the cache for
	 * the current key, so changing the key fields and calling notifyDataSetChanged switches the
	 * whole list.
	 */
	public class RingtoneAdapter extends ArrayAdapter<String> {
		private final Context context;
	  
		public RingtoneAdapter(Context context) {
			super(context, R.layout.ringtone_list_item);
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// With no list cached yet for the key, the list shows no rows instead of failing.
			return loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch) == null ? 0 : loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch).size();
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // A new row is inflated on every call; convertView is not reused.
	        View rowView = inflater.inflate(R.layout.ringtone_list_item, parent, false);
	        
	        TextView textView = (TextView)rowView.findViewById(R.id.label);
	        textView.setText(loApp.wallpaperData.get("titles"+category+sort+familyFilter+lsSearch).get(position));
	        
	        ProgressBar playLoader = (ProgressBar)rowView.findViewById(R.id.play_ringtone_loader);
	        ImageView play = (ImageView)rowView.findViewById(R.id.play);
	        play.setOnClickListener(new playClickListener( position ));
	        
	        // The playing row shows the loader while the player prepares and swaps it for the
	        // pause icon once isPlaying is true; onPrepared redraws the list to make that swap.
	        if(position == currPlaying) {
	        	play.setImageResource(R.drawable.ic_action_pause_over_video);
	        	playLoader.setVisibility(ProgressBar.VISIBLE);
	        	play.setVisibility(ImageView.GONE);
	        	
	        	if(mPlayer.isPlaying()) {
	        		playLoader.setVisibility(ProgressBar.GONE);
	        		play.setVisibility(ImageView.VISIBLE);
	        	}
	        }
	        
	        Button loDownloadButton = ( Button )rowView.findViewById( R.id.download_button );
			loDownloadButton.setOnClickListener( new downloadClickListener( position ));
			
			// Ids are parsed to integers because both download collections store Integer values,
			// and a non-numeric id throws NumberFormatException. The completed check comes first,
			// so a row still present in downloadReferences shows SET once it has finished.
			if( loApp.completedRingtoneDownloads.contains(Integer.parseInt(loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch).get(position)))) {
				loDownloadButton.setText( "SET" );
				loDownloadButton.setBackgroundColor( getResources().getColor(R.color.holo_blue_light));
			} else if(loApp.downloadReferences.containsValue(Integer.parseInt(loApp.wallpaperData.get("ids"+category+sort+familyFilter+lsSearch).get(position)))) {
				loDownloadButton.setText( "Downloading" );
				loDownloadButton.setBackgroundColor( getResources().getColor(R.color.holo_green_light));
			} else {
				loDownloadButton.setText( "Download" );
				loDownloadButton.setBackgroundColor( getResources().getColor(R.color.holo_green_dark));
			}
	        
	        return rowView;
		}
	}
	
	/**
	 * Tapping the playing row stops it, because the player is reset and nothing is replayed.
	 * Tapping any other row switches the preview to that row.
	 */
	private class playClickListener implements View.OnClickListener {
		int position;
		
		public playClickListener( int pos ) {
			position = pos;
		}
		
		@Override
		public void onClick(View v) {
			// reset returns an existing player to its idle state, which setDataSource in
			// playRingtone needs.
			if(mPlayer == null) {
				createMediaPlayer();
			} else {
				mPlayer.reset();
			}
			
			if(currPlaying != position) {
				currPlaying = position;
				playRingtone();
			} else {
				currPlaying = 9999999;
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Prepares asynchronously; playback starts in onPrepared. Any setup exception clears
	 * currPlaying, so the next redraw shows the row as idle again.
	 */
	public void playRingtone() {
        try {
	        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(loApp.wallpaperData.get("play"+category+sort+familyFilter+lsSearch).get(currPlaying));
			mPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			currPlaying = 9999999;
		} catch (SecurityException e) {
			e.printStackTrace();
			currPlaying = 9999999;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			currPlaying = 9999999;
		} catch (IOException e) {
			e.printStackTrace();
			currPlaying = 9999999;
		}
    }
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Showing the page gives it a fresh player; hiding it while a preview plays releases the
        // player.
        if(isVisibleToUser) {
        	createMediaPlayer();
        } else if(!isVisibleToUser && currPlaying != 9999999) {
       		releaseMediaPlayer();
       		currPlaying = 9999999;
        }
    }
	
	/**
	 * Any existing player is released first, which also clears currPlaying. The prepared listener
	 * starts playback and redraws the rows, and the completion listener marks that nothing is
	 * playing.
	 */
	private void createMediaPlayer() {
		if(mPlayer != null) {
        	releaseMediaPlayer();
        }
		
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        	@Override
        	public void onPrepared(MediaPlayer player) {
        		player.start();
        		adapter.notifyDataSetChanged();
        	}
        });
        
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	@Override
            public void onCompletion(MediaPlayer player) {
        		currPlaying = 9999999;
        		adapter.notifyDataSetChanged();
            }
        });
    }
	
	private void releaseMediaPlayer() {
		// Cleared even when there is no player, and mPlayer is nulled so the next tap builds a new
		// one.
		currPlaying = 9999999;
		if(mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = null;
	}
	
	/**
	 * Both branches sit behind the connectivity check, so with no connection a tap does nothing,
	 * and a tap on a row that is still downloading does nothing either.
	 */
	private class downloadClickListener implements View.OnClickListener {
		int position;
		
		public downloadClickListener( int pos ) {
			position = pos;
		}
		
		@Override
		public void onClick(View v) {
			String lsKey = ""+category+sort+familyFilter+lsSearch;
			
			if(loApp.isInternetConnected(true)) {
				if(loApp.completedRingtoneDownloads.contains(Integer.parseInt(loApp.wallpaperData.get("ids"+lsKey).get(position)))) {
					showDialog(position);
				} else if(!loApp.downloadReferences.containsValue(Integer.parseInt(loApp.wallpaperData.get("ids"+lsKey).get(position)))) {
					downloadRingtone(position);
				}
			}
		}
	}
	
	/**
	 * The index of the chosen item is passed on as which, and setRingtone handles 0, 1 and 2.
	 */
	private void showDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Set as...");
				 
		builder.setItems(R.array.setAsRingtone, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setRingtone(position, which);
			}
		});
		 
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Rebuilds the path downloadRingtone used: the title, a space and the id, then ".mp3", passed
	 * through toFileName. For example, title "A/B" with id 42 gives "A_B 42.mp3". A which outside
	 * 0 to 2 inserts the entry with all three flags false and sets no default.
	 */
	public void setRingtone(int position, int which) {
		String lsKey = ""+category+sort+familyFilter+lsSearch;
		String lsTitle = loApp.wallpaperData.get("titles"+lsKey).get(position);
		boolean isRingtone = false;
		boolean isNotification = false;
		boolean isAlarm = false;
		
		if(which == 0) {
			isRingtone = true;
		}
		
		if(which == 1) {
			isNotification = true;
		}
		
		if(which == 2) {
			isAlarm = true;
		}
		
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/ToneVault/ringtones");
		path.mkdirs();
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/ToneVault/ringtones") + "/" + toFileName(lsTitle + " "+loApp.wallpaperData.get("ids"+lsKey).get(position)+".mp3"));
		
		ContentValues values = new ContentValues();
	    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
	    values.put(MediaStore.MediaColumns.TITLE, lsTitle);
	    values.put(MediaStore.MediaColumns.SIZE, file.length());
	    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	    values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
	    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
	    values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
	    
	    // replace any existing media entry for this file
	    Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
	    // Deleting any row for this path before inserting keeps MediaStore from holding two
	    // entries for one file; the URI returned by insert is the one set as default below.
	    _activity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
	    Uri newUri = _activity.getContentResolver().insert(uri, values);

	    if(which == 0) {
	    	Toast.makeText(_activity.getApplicationContext(), "Set as ringtone", Toast.LENGTH_SHORT).show();
	    	RingtoneManager.setActualDefaultRingtoneUri(_activity, RingtoneManager.TYPE_RINGTONE, newUri);
	    }
	    
	    if(which == 1) {
	    	Toast.makeText(_activity.getApplicationContext(), "Set as notification sound", Toast.LENGTH_SHORT).show();
	    	RingtoneManager.setActualDefaultRingtoneUri(_activity, RingtoneManager.TYPE_NOTIFICATION, newUri);
	    }
	    
	    if(which == 2) {
	    	Toast.makeText(_activity.getApplicationContext(), "Set as alarm sound", Toast.LENGTH_SHORT).show();
	    	RingtoneManager.setActualDefaultRingtoneUri(_activity, RingtoneManager.TYPE_ALARM, newUri);
	    }
	}
	
	/**
	 * Slashes, backslashes and NUL become underscores, so a title cannot add directory levels or
	 * cut the file name short.
	 */
	private static String toFileName(String name) {
		return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
	}
	
	@SuppressLint("NewApi")
	private void downloadRingtone(int position) {
		String lsKey = ""+category+sort+familyFilter+lsSearch;
		String lsURL = loApp.wallpaperData.get("downloads"+lsKey).get(position);
		String lsTitle = loApp.wallpaperData.get("titles"+lsKey).get(position);
		
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/ToneVault/ringtones");
		path.mkdirs();
		
		loApp.foDownloadManager = (DownloadManager)_activity.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request foRequest = new DownloadManager.Request(Uri.parse(lsURL))
			.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ToneVault/ringtones/" + toFileName(lsTitle+" "+loApp.wallpaperData.get("ids"+lsKey).get(position)+".mp3"));
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			foRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}

		long llRef = loApp.foDownloadManager.enqueue(foRequest);
		loApp.downloadReferences.put(llRef, Integer.parseInt(loApp.wallpaperData.get("ids"+lsKey).get(position)));
		
		Toast.makeText(_activity.getApplicationContext(), "Download started.", Toast.LENGTH_SHORT).show();
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Ids not in downloadReferences are ignored. On success the ringtone id joins the completed
	 * set while its reference stays. A download that is still pending or running, as can happen
	 * when onCreateView replays a reference, changes nothing.
	 */
	BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
        	String action = intent.getAction();
        	
            if( DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            	// A missing extra reads as 0, which is then looked up like any other id.
            	long loDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            	
            	if(loApp.downloadReferences.containsKey(loDownloadID)) {
	            	DownloadManager.Query query = new DownloadManager.Query();
	                query.setFilterById(loDownloadID);
	                Cursor c = loApp.foDownloadManager.query(query);
	                
	                // moveToFirst is false when the download no longer exists, and the cursor is
	                // then just closed. A wallpaper's download is left to its own screen.
	                if(c.moveToFirst() && c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).contains("/ToneVault/ringtones/")) {
	                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
	                    int status = c.getInt(columnIndex);
	                    
	                    if(DownloadManager.STATUS_SUCCESSFUL == status) {
	                        loApp.completedRingtoneDownloads.add(loApp.downloadReferences.get(loDownloadID));
	                        adapter.notifyDataSetChanged();
	                    } else if(DownloadManager.STATUS_FAILED == status) {
	                        // A failed download is forgotten, so its button offers it again.
	                        loApp.downloadReferences.remove(loDownloadID);
	                        adapter.notifyDataSetChanged();
	                    }
	                }
	                c.close();
            	}
            }
        }
    };
}
