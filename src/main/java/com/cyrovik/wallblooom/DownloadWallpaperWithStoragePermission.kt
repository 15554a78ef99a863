/*
 * Downloads a wallpaper's image after an optional storage-permission check and reports the outcome
 * in a snackbar. It downloads, requests permission or catches the failure, and in each case clears
 * the caller's isProcessing flag at the end.
 */
package com.cyrovik.wallblooom

import android.content.Context
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted

suspend fun downloadWallpaperWithStoragePermission(storagePermissionState: PermissionState?, context: Context, wallpaper: Wallpaper, snackbarHostState: SnackbarHostState, isProcessing: MutableState<Boolean>) {
    try {
        val status = storagePermissionState?.status
        // A null permission state counts as needing no permission, so the download runs without
        // any check.
        if (status == null || status.isGranted) {
            downloadWallpaper(context, wallpaper.image, wallpaper.title)
            snackbarHostState.showSnackbar("Downloaded ${wallpaper.title}")
        } else {
            // This only starts the request and does not retry the download, so a later call must
            // do it once permission is granted.
            storagePermissionState?.launchPermissionRequest()
            snackbarHostState.showSnackbar("Storage permission required")
        }
    } catch (e: Exception) {
        Log.e("WallpaperItem", "Download failed: ${e.message}", e)
        snackbarHostState.showSnackbar("Download failed: ${e.message}")
    } finally {
        // Reached after success, failure or cancellation, but only once showSnackbar returns, which
        // waits for the snackbar to be dismissed.
        isProcessing.value = false
    }
}
