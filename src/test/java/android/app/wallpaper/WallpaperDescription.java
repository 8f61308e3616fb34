// Test-only shim: Robolectric 4.18.1's ShadowWallpaperManager names android.app.wallpaper.WallpaperDescription
// (an API 36 type) in a method signature; the android-all 15 jar used here has no such class, so
// WallpaperManager could not be initialised in tests. Nothing calls it; it only has to exist.
package android.app.wallpaper;

public final class WallpaperDescription {
}
