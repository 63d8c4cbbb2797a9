/*
 * Pages through the wallpaper list that the application object keeps under "display" plus lsKey.
 * The count and each page's image URL are read from that shared list on every call, so the list
 * must already hold that key before a pager uses the adapter. Each page is a new ImageView filled
 * by ImageLoader, and that view also serves as the page's key object.
 */
package co.dalrevio;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One page a wallpaper of the listing lsKey, showing its full-size "display" image.
 */
public class WallpaperDetailAdapter extends PagerAdapter {
	private Activity _activity;
	private MyApplication loApp;
	private String lsKey;

	public WallpaperDetailAdapter(Activity activity, String lsKey) {
		_activity = activity;
		this.lsKey = lsKey;
		loApp = (MyApplication) activity.getApplicationContext();
	}

	@Override
	public int getCount() {
		return loApp.wallpaperData.get("display" + lsKey).size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This works because instantiateItem returns the view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(_activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoader.getInstance().displayImage(loApp.wallpaperData.get("display" + lsKey).get(position), imageView);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
