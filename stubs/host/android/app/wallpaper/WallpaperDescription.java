// Host stand-in: an empty class of the name that Robolectric 4.18.1's WallpaperManager shadow
// loads on SDK 35 and that its android-all jar lacks.
package android.app.wallpaper;

public class WallpaperDescription {
}
