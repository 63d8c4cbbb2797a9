package co.dalrevio;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Search screen of the wallpaper section: each submitted query is handed to the doSearch of the
 * BrowseWallpaperFragment it hosts.
 */
public class WallpaperSearchActivity extends ActionBarActivity {
	private BrowseWallpaperFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		setTitle("Search Wallpapers");
		((EditText) findViewById(R.id.search_query)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
				search(v.getText().toString());
				return true;
			}
		});
	}

	private void search(String query) {
		if (fragment == null) {
			// sort 4 shares the Popular tab's cached list, so adding the fragment loads nothing
			fragment = new BrowseWallpaperFragment().newInstance(4);
			getSupportFragmentManager().beginTransaction().add(R.id.search_results, fragment).commitNow();
		}
		// doSearch turns the interstitial off before any page of this fragment arrives
		fragment.doSearch(query);
	}
}
