package co.dalrevio;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Wallpaper category list. Selecting a row stores the category in the application and reloads the
 * wallpaper tabs.
 */
public class WallpaperCategoryFragment extends ListFragment {
	// declaring application variables
	public MyApplication loApp;
	private ViewPager pager;
	private WallpaperTabsAdapter tabs;
	private View previousView = null;
	private int currentCat = 0;


	public void updateFilter(boolean isChecked) {
		// check for internet connectivity
		if (loApp.isInternetConnected(true)) {
			// set family filter
			loApp.familyFilter = (isChecked) ? 0 : 1;
			
			// update the listviews
			updateWallpaperFragments();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initialise application
		loApp = ((MyApplication)getActivity().getApplicationContext());
		pager = (ViewPager)getActivity().findViewById(R.id.pager);
		tabs = (WallpaperTabsAdapter)pager.getAdapter();
		
		// define values for the list adapters
		final String[] values = new String[loApp.mvWallpaperCategory.size()];
		
		// id store
		int c = 0;
		for (Category loCat : loApp.mvWallpaperCategory) {
			values[c] = loCat.name;
			c++;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, values) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// User super class to create the View
				View rowView = super.getView(position, convertView, parent);
				rowView.setBackgroundColor(Color.TRANSPARENT);
				
				// get each cateory tab and place in view
				String s = values[position];
				TextView t = (TextView)rowView.findViewById(android.R.id.text1);
				t.setText(s);
				
				// check for category selected
				if (position == currentCat) {
					rowView.setBackgroundColor(getResources().getColor(android.R.color.holo_orange_light));
					// the view now showing the selected category is the one to clear on the next click
					previousView = rowView;
				} else if (rowView == previousView)
					previousView = null;
				
				return rowView;
			}
		};
		setListAdapter(adapter);
		
		if (savedInstanceState != null) {
			// The adapter reads currentCat each time a row is drawn, so restoring it after
			// setListAdapter still affects the highlight.
			currentCat = savedInstanceState.getInt("currentCat");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("currentCat", currentCat);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// check for internet connectivity
		if (loApp.isInternetConnected(true)) {
			currentCat = position;
			if (previousView != null)
				previousView.setBackgroundColor(Color.TRANSPARENT);
			previousView = v;
			v.setBackgroundColor(getResources().getColor(android.R.color.holo_orange_light));
			
			// get current category
			Category c = loApp.mvWallpaperCategory.get(position);
			
			// set the current category
			loApp.currentWallpaperCategory = c.id;
			
			// update or reload the listviews using the new category
			updateWallpaperFragments();
		}
	}
	
	public void updateWallpaperFragments() {
		// browse wallpapers
		BrowseWallpaperFragment f;
		// getFrag may return null for tabs not yet created. Those are skipped and will load with
		// the new settings when built.
		f = tabs.getFrag(0);
		if (f != null)
			f.reload();
		
		// top wallpapers
		f = tabs.getFrag(1);
		if (f != null)
			f.reload();
		
		// latest wallpapers
		f = tabs.getFrag(2);
		if (f != null)
			f.reload();
		
		// After reloading, the pager always switches to the top-wallpapers tab.
		pager.setCurrentItem(1);
	}
}
