/*
 * Supplies the pager's four pages: a category list at position 0 and three BrowseRingtoneFragment
 * pages at positions 1 to 3. It keeps references to them so other classes can reach them.
 * instantiateItem records whichever fragment the base FragmentPagerAdapter returns, including one
 * restored by the fragment manager, so the cached references point at the fragments actually
 * attached. loFrags is indexed by page position minus one.
 */
package co.dalrevio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class RingtoneTabsAdapter extends FragmentPagerAdapter {
	private Fragment loCategoryFrag;
	public BrowseRingtoneFragment[] loFrags = new BrowseRingtoneFragment[3];
	public RingtoneTabsAdapter(FragmentManager fm) {
		super(fm);
	}
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
       Fragment fragment;
       if (position == 0) {
    	   fragment = (RingtoneCategoryFragment) super.instantiateItem(container, position);	        	
    	   loCategoryFrag = fragment;
       }
       else {
    	   fragment = (BrowseRingtoneFragment) super.instantiateItem(container, position);
    	   // Position 3 goes to slot 2, matching getFrag's indexing.
    	   loFrags[ position - 1 ] = (BrowseRingtoneFragment) fragment;
       }
       return fragment;
    }

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case 0:	
			// Categories
		if (loCategoryFrag == null) loCategoryFrag = new RingtoneCategoryFragment();
		return loCategoryFrag;			
		case 1:	
			// popular	
		if (loFrags[0] == null) {	
			// Each page is built once with its own newInstance argument and then reused on later
			// calls.
			loFrags[0] = new BrowseRingtoneFragment().newInstance(4);
		}
		return loFrags[0];
		case 2:	
			// Most Downloaded
		if (loFrags[1] == null) {	
			loFrags[1] = new BrowseRingtoneFragment().newInstance(0);
		}
		return loFrags[1];
		case 3:	
			// what's new
		if (loFrags[2] == null) {	
			loFrags[2] = new BrowseRingtoneFragment().newInstance(3);
		}
		return loFrags[2];
		}	
		// Only indexes outside 0 to 3 reach this; getCount keeps the pager within that range.
		return null;
	}
	public BrowseRingtoneFragment getFrag(int index) {
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return loFrags[index];
	}
	@Override
	public int getCount() {

		return 4;
	}
}
