/*
 * Shows the application's ringtone categories as a list; when a row is tapped while online, it
 * highlights the row, stores that category's id in the shared MyApplication object, and asks each
 * browse page that the pager adapter has already built to reload, then moves the pager to page 1.
 * currentCat holds the highlighted position and is saved across recreation, and previousView
 * tracks the row view now painted green. updateFilter takes the same online check and reload path
 * for the family filter. onActivityCreated must run first, since it sets loApp, pager and tabs.
 */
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

public class RingtoneCategoryFragment extends ListFragment {
	public MyApplication loApp;
	private ViewPager pager;	
	private RingtoneTabsAdapter tabs;	
	private View previousView = null;
	private int currentCat = 0;
	
	public void updateFilter(boolean ff) {
		if (loApp.isInternetConnected(true))
		{		
			// A checked filter is stored as 0 and an unchecked one as 1, e.g. updateFilter(true)
			// sets familyFilter to 0.
			loApp.familyFilter = ( ff  ) ? 0 : 1;
			updateFragments();
		}
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
        loApp = (MyApplication) getActivity().getApplicationContext();  
        pager = (ViewPager) getActivity().findViewById(R.id.pager);
        tabs = (RingtoneTabsAdapter) pager.getAdapter();
        // Names are copied in list order, so row n matches mvRingtoneCategory.get(n), which
        // onListItemClick relies on.
        String[] values = new String[ loApp.mvRingtoneCategory.size() ];
        int c = 0;
        for (Category loCat : loApp.mvRingtoneCategory)  {
        	values[c] = loCat.name;
        	c++;
        }
        // use an ArrayAdapter to show the
        // elements in a ListView
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, values) {
        	@Override	    	
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		View view = super.getView(position, convertView, parent);
	    		view.setBackgroundColor(Color.TRANSPARENT);
	    		String entry = values[position];
	    		  
	    		TextView text1 = (TextView) view.findViewById(android.R.id.text1);
	    		text1.setText(entry);
	    		
	    		// Only the row at currentCat is highlighted. previousView keeps the view now showing
	    		// it, so that a later click can clear its highlight.
	    		if (position == currentCat) {
	    			view.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
	    			previousView  = view;  			
	    		} else if (view == previousView)
	    			previousView = null;
	    		return view;
	    	}
        };            
        setListAdapter(adapter);         
	       
        if (savedInstanceState != null) {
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
		// get the category id
		if (loApp.isInternetConnected(true))
		{		
			currentCat = position;
			// Clearing the old row first keeps at most one row green.
			if (previousView != null) {
				previousView.setBackgroundColor(Color.TRANSPARENT);
			}
			previousView = v;
			v.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
			// The tapped position indexes the category list directly, using the same order as the
			// values array.
			Category c = loApp.mvRingtoneCategory.get(position);	
			loApp.currentRingtoneCategory = c.id;
			updateFragments();
		}
	}
	
	/**
	 * Slots 0 to 2 hold the pages at pager positions 1 to 3; a slot is null until that page has
	 * been instantiated, so it is skipped.
	 */
	public void updateFragments() {
			BrowseRingtoneFragment f = tabs.getFrag( 0 );
			if (f != null) 
				f.reload();
			f = tabs.getFrag( 1 );
			if (f != null) 
				f.reload();	
			f = tabs.getFrag( 2 );
			if (f != null) 
				f.reload();	
			// Page 1 holds the first browse fragment, so the user lands on reloaded results.
			pager.setCurrentItem(1);
	}
	
}
