// Stand-in for the platform class android.app.wallpaper.WallpaperDescription (Android 16), which
// android-all 15 lacks: Robolectric 4.18.1's ShadowWallpaperManager names it in its methods, so
// WallpaperManager cannot load on SDK 35 without it. Nothing uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
