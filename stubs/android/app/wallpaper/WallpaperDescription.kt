// Stand-in for an Android 16 (API 36) class that Robolectric's WallpaperManager shadow names but
// SDK 35 lacks; without it WallpaperManager fails to load in tests. Nothing uses it.
package android.app.wallpaper

/**
 * Empty here; Android's own class has members.
 */
class WallpaperDescription
