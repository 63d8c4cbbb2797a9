package co.dalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubapi.StubApiServer;

/** Runs the app as its manifest joins it, against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static StubApiServer api;

	@BeforeClass
	public static void startApi() throws Exception {
		api = new StubApiServer().start();
	}

	@AfterClass
	public static void stopApi() {
		api.stop();
	}

	static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper and the app's background work run until done holds. */
	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/** The launcher activity, started as Android starts it, after its loading is done. */
	static ActivityController<SplashScreen> startSplash() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launch).setup();
		View progress = splash.get().findViewById(R.id.progressBar);
		waitFor(() -> !shown(progress));
		return splash;
	}

	/** Starts the activity that from asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Opens a section from the splash screen by its button. */
	static <T extends Activity> ActivityController<T> openSection(String button) throws Exception {
		SplashScreen splash = startSplash().get();
		View buttons = splash.findViewById(R.id.LinearLayout1);
		View target = null;
		for (int i = 0; i < ((android.view.ViewGroup) buttons).getChildCount(); i++)
			if (((android.widget.Button) ((android.view.ViewGroup) buttons).getChildAt(i)).getText().equals(button))
				target = ((android.view.ViewGroup) buttons).getChildAt(i);
		target.performClick();
		return next(splash);
	}

	/** An item of the screen's options menu, as the screen made it. */
	static MenuItem menuItem(Activity activity, int id) throws Exception {
		java.lang.reflect.Field field = activity.getClass().getDeclaredField("menu");
		field.setAccessible(true);
		return ((Menu) field.get(activity)).findItem(id);
	}

	/** Picks a menu item of the screen's options menu, as a tap on it does. */
	static void pickMenuItem(Activity activity, int id) throws Exception {
		activity.onOptionsItemSelected(menuItem(activity, id));
	}

	/** Takes the network away; the call returned gives it back. */
	static Runnable goOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		return () -> shadowOf(connectivity).setActiveNetworkInfo(network);
	}

	/**
	 * Runs first, and then, while the page it asked for is still on its way (the API server is
	 * kept reading a request that isn't finished), runs then.
	 */
	static void whilePageOnItsWay(Runnable first, Runnable then) throws Exception {
		try (Socket unfinished = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("http.proxyPort"))) {
			unfinished.getOutputStream().write("GET /unfinished HTTP/1.1\r\n".getBytes());
			Thread.sleep(200);
			first.run();
			Thread.sleep(500);
			then.run();
			unfinished.getOutputStream().write("\r\n".getBytes());
			unfinished.getInputStream().read();
		}
	}

	/** Plays the download manager's end of request id: gives it status and tells the app. */
	static void endDownload(long id, int status) {
		shadowOf(shadowOf(app().foDownloadManager).getRequest(id)).setStatus(status);
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	/**
	 * Plays the download manager's part for request id: checks it goes to path under Downloads,
	 * fetches the file there, marks it done and tells the app.
	 */
	static File completeDownload(long id, String path) throws Exception {
		DownloadManager.Request request = shadowOf(app().foDownloadManager).getRequest(id);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path);
		assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());
		file.getParentFile().mkdirs();
		try (java.io.InputStream in = new java.net.URL(shadowOf(request).getUri().toString()).openStream()) {
			java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		endDownload(id, DownloadManager.STATUS_SUCCESSFUL);
		return file;
	}
}
