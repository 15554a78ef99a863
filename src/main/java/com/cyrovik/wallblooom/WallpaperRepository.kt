/*
 * Reads the JSON array feed over HTTP on the IO dispatcher and turns each element, in feed order,
 * into a Wallpaper.
 */
package com.cyrovik.wallblooom

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.net.URL

const val FEED_URL = "http://localhost:8080/wallpapers.json"

class WallpaperRepository {
    // Any failure gives an empty list, which WallpaperScreen shows as "Failed to load wallpapers".
    suspend fun getWallpapers(): List<Wallpaper> = withContext(Dispatchers.IO) {
        try {
            // readText throws on a 404 or a refused connection, and the catch turns that into the
            // empty list.
            val feed = JSONArray(URL(FEED_URL).readText())
            // getString throws on a missing key, so one bad element empties the whole result.
            List(feed.length()) { index ->
                val item = feed.getJSONObject(index)
                Wallpaper(
                    title = item.getString("title"),
                    image = item.getString("image"),
                    category = item.getString("category"),
                    type = item.getString("type")
                )
            }
        } catch (e: Exception) {
            Log.e("WallpaperRepository", "Failed to load wallpapers: ${e.message}", e)
            emptyList()
        }
    }
}
