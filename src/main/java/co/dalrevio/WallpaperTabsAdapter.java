/*
 * Pager adapter for the wallpaper section: page 0 holds a WallpaperCategoryFragment, and pages 1
 * to 3 hold BrowseWallpaperFragments built with the sorts in SORTS. getItem creates each fragment
 * once and caches it, while instantiateItem replaces the cache with whatever fragment the
 * FragmentManager actually hands back.
 */
package co.dalrevio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class WallpaperTabsAdapter extends FragmentPagerAdapter {
	private Fragment loCategoryFrag;
	public BrowseWallpaperFragment[] loFrags = new BrowseWallpaperFragment[3];
	// sorts of the pages 1 to 3: popular, most downloaded, newest
	private static final int[] SORTS = { 4, 0, 3 };

	public WallpaperTabsAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// keeps the references current when the FragmentManager restores a fragment
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		if (position == 0)
			loCategoryFrag = fragment;
		else
			loFrags[position - 1] = (BrowseWallpaperFragment) fragment;
		return fragment;
	}

	@Override
	public Fragment getItem(int index) {
		if (index == 0) {
			if (loCategoryFrag == null) loCategoryFrag = new WallpaperCategoryFragment();
			return loCategoryFrag;
		}
		if (index > 3) return null;
		if (loFrags[index - 1] == null)
			loFrags[index - 1] = new BrowseWallpaperFragment().newInstance(SORTS[index - 1]);
		return loFrags[index - 1];
	}

	/**
	 * The index is zero-based, so getFrag(0) is the fragment on page 1.
	 */
	public BrowseWallpaperFragment getFrag(int index) {
		return loFrags[index];
	}

	@Override
	public int getCount() {
		return 4;
	}
}
