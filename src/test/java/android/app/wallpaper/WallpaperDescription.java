package android.app.wallpaper;

/**
 * Host fix for the tests: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class,
 * which the SDK 35 android-all jar lacks, so WallpaperManager could not load at all. Nothing uses it.
 */
public final class WallpaperDescription {
}
