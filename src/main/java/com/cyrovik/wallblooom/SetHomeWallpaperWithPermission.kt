/*
 * Sets a wallpaper's image as the home-screen wallpaper if the wallpaper permission is granted,
 * and otherwise asks for that permission. Each outcome shows a snackbar, and the isProcessing flag
 * shared with the caller is reset after it is dismissed.
 */
package com.cyrovik.wallblooom

import android.content.Context
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted

suspend fun setHomeWallpaperWithPermission(wallpaperPermissionState: PermissionState, context: Context, wallpaper: Wallpaper, snackbarHostState: SnackbarHostState, isProcessing: MutableState<Boolean>) {
    try {
        if (wallpaperPermissionState.status.isGranted) {
            // false matches the "Home wallpaper set" message; the lock-screen function passes true
            // and otherwise has the same flow.
            setWallpaper(context, wallpaper.image, false)
            snackbarHostState.showSnackbar("Home wallpaper set")
        } else {
            wallpaperPermissionState.launchPermissionRequest()
            snackbarHostState.showSnackbar("Wallpaper permission required")
        }
    } catch (e: Exception) {
        Log.e("WallpaperItem", "Set home wallpaper failed: ${e.message}", e)
        snackbarHostState.showSnackbar("Failed to set home wallpaper: ${e.message}")
    } finally {
        // Cleared on every path, cancellation too, only after the snackbar has been dismissed.
        isProcessing.value = false
    }
}
