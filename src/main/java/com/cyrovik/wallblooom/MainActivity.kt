/*
 * Shows a scrollable wallpaper gallery that can be filtered by category and title, and lets the
 * user set an image as the home or lock wallpaper or save it to Downloads. WallpaperScreen owns
 * all list state. It loads the full list once from WallpaperRepository. It then re-filters that
 * list and slices it into pages of eight whenever the filter, the query or the page count changes.
 * That state flows down as MutableState parameters to the filter menu, the content column and each
 * card, and their controls write back into it. The two suspend helpers at the end fetch an image
 * with Coil, then either hand the bitmap to WallpaperManager or write it as a JPEG into Downloads,
 * wrapping any failure in a new Exception.
 */
package com.cyrovik.wallblooom

import android.Manifest
import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The activity only installs the Compose tree. All screen state lives in remember inside the
 * composables, so it is rebuilt whenever the activity is recreated.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WallpaperScreen() }
    }
}

/**
 * Owns every piece of screen state and passes it down as MutableState, so children change it by
 * writing .value. allWallpapers is the full loaded list, while displayedWallpapers is the
 * filtered, paged slice that is actually rendered.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun WallpaperScreen() {
    val context = LocalContext.current
    val repository = remember { WallpaperRepository() }
    val allWallpapers = remember { mutableStateOf<List<Wallpaper>>(emptyList()) }
    val displayedWallpapers = remember { mutableStateOf<List<Wallpaper>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Counts how many pages of eight are shown rather than being a zero-based index, so a value of
    // 2 means the first 16 matches.
    val currentPage = remember { mutableStateOf(0) }
    val canLoadMore = remember { mutableStateOf(true) }
    val selectedFilter = remember { mutableStateOf("All") }
    val searchQuery = remember { mutableStateOf("") }

    // Permissions
    val wallpaperPermission = rememberPermissionState(Manifest.permission.SET_WALLPAPER)
    // Requested only up to API 28, matching the pre-Q branch of downloadWallpaper that writes a
    // File directly; from API 29 on this is null.
    val storagePermission = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        rememberPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else null

    // Load the wallpapers and show the first page
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition. Example: 20 loaded
        // wallpapers show 8, and canLoadMore is true since 20 > 8. Setting currentPage to 1 also
        // retriggers the filtering effect below.
        isLoading.value = true
        allWallpapers.value = repository.getWallpapers() // Load all wallpapers
        displayedWallpapers.value = allWallpapers.value.take(8) // Initial page
        currentPage.value = 1
        canLoadMore.value = allWallpapers.value.size > 8
        isLoading.value = false
        // An empty list is the only failure signal checked here. Because isLoading is already
        // false, the error text then takes the place of the list in WallpaperScreenContent.
        if (allWallpapers.value.isEmpty()) {
            errorMessage.value = "Failed to load wallpapers"
            Log.e("WallpaperScreen", "Failed to load wallpapers")
        }
    }

    // Update displayed wallpapers when filter, search query or page changes
    LaunchedEffect(selectedFilter.value, searchQuery.value, currentPage.value) {
        // Also runs at first composition, while allWallpapers may still be empty, and again once
        // the load sets currentPage to 1. Changing the filter or query keeps the current page
        // count, so the slice stays page times eight long.
        val filtered = allWallpapers.value.filter { wallpaper ->
            val matchesCategory = selectedFilter.value == "All" || wallpaper.category == selectedFilter.value
            // An empty query matches every title, because contains("") is always true.
            val matchesSearch = wallpaper.title.contains(searchQuery.value, ignoreCase = true)
            matchesCategory && matchesSearch
        }
        // Example: on page 3 at most 24 are shown. With 30 matches canLoadMore becomes true, while
        // with 24 or fewer it is false and the Load more button disappears.
        displayedWallpapers.value = filtered.take(currentPage.value * 8)
        canLoadMore.value = filtered.size > displayedWallpapers.value.size
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                actions = {
                    WallpaperFilterMenu(selectedFilter = selectedFilter)
                }
            )
        }
    ) { paddingValues ->
        WallpaperScreenContent(
            paddingValues = paddingValues,
            context = context,
            wallpaperPermission = wallpaperPermission,
            storagePermission = storagePermission,
            searchQuery = searchQuery,
            isLoading = isLoading,
            errorMessage = errorMessage,
            wallpapers = displayedWallpapers,
            snackbarHostState = snackbarHostState,
            canLoadMore = canLoadMore,
            currentPage = currentPage
        )
    }
    // The host sits outside the Scaffold and shows messages from any card through the shared
    // snackbarHostState.
    SnackbarHost(hostState = snackbarHostState, modifier = Modifier.padding(16.dp))
}

/**
 * The button shows the current filter, and picking an entry writes selectedFilter, a key of the
 * filtering effect in WallpaperScreen. Entries must equal Wallpaper.category values exactly,
 * because the filter compares them with ==.
 */
@Composable
fun WallpaperFilterMenu(selectedFilter: MutableState<String>) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) {
            Text(selectedFilter.value)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // "All" and the feed's categories.
            listOf("All", "Nature", "City", "Space").forEach { filter ->
                DropdownMenuItem(
                    text = { Text(filter) },
                    onClick = {
                        selectedFilter.value = filter
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Places the search field above one of three mutually exclusive views: a spinner, the error text,
 * or the card list.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun WallpaperScreenContent(
    paddingValues: PaddingValues,
    context: Context,
    wallpaperPermission: PermissionState,
    storagePermission: PermissionState?,
    searchQuery: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    wallpapers: MutableState<List<Wallpaper>>,
    snackbarHostState: SnackbarHostState,
    canLoadMore: MutableState<Boolean>,
    currentPage: MutableState<Int>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each keystroke writes searchQuery, which reruns the filtering effect at once.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        )
        // Copied into a local so the compiler can smart-cast it to a non-null String in the when
        // branch below.
        val error = errorMessage.value
        when {
            // Loading takes priority over an error, so the error text appears only once isLoading
            // is false.
            isLoading.value -> CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            error != null -> Text(text = error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // All displayed cards are composed at once inside a scrolling Column rather than
                // lazily, so the page count decides how many images are requested together.
                wallpapers.value.forEach { wallpaper ->
                    WallpaperItem(wallpaper, context, snackbarHostState, wallpaperPermission, storagePermission)
                }
                if (canLoadMore.value) {
                    // Only raises the page count; the filtering effect in WallpaperScreen reacts
                    // by extending the slice by eight.
                    Button(onClick = { currentPage.value += 1 }, modifier = Modifier.padding(8.dp)) {
                        Text("Load more")
                    }
                }
            }
        }
    }
}

/**
 * Builds one card per wallpaper, holding the image, the title, the category and the action
 * buttons.
 */
@OptIn(ExperimentalPermissionsApi::class, ExperimentalLayoutApi::class)
@Composable
fun WallpaperItem(
    wallpaper: Wallpaper,
    context: Context,
    snackbarHostState: SnackbarHostState,
    wallpaperPermissionState: PermissionState,
    storagePermissionState: PermissionState?
) {
    val coroutineScope = rememberCoroutineScope()
    // Remembered per card, so a running action disables only this card's three buttons while other
    // cards stay usable.
    val isActionInProgress = remember { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        shape = MaterialTheme.shapes.medium,
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
            ) {
                // A type of "phone" gets a portrait 9:16 box and any other value gets 16:9. Crop
                // fills that box and trims the edges of images with a different shape.
                AsyncImage(
                    model = wallpaper.image,
                    contentDescription = wallpaper.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(if (wallpaper.type == "phone") 9f / 16f else 16f / 9f),
                    contentScale = ContentScale.Crop
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = wallpaper.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = wallpaper.category,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Wraps the buttons onto further lines when the card is too narrow for all three.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    WallpaperItemActions(
                        coroutineScope = coroutineScope,
                        snackbarHostState = snackbarHostState,
                        context = context,
                        wallpaper = wallpaper,
                        wallpaperPermission = wallpaperPermissionState,
                        storagePermission = storagePermissionState,
                        isActionInProgress = isActionInProgress
                    )
                }
            }
        }
    }
}

/**
 * Builds the card's buttons from label and action pairs, all gated by the card's shared busy flag.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun WallpaperItemActions(
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    wallpaper: Wallpaper,
    wallpaperPermission: PermissionState,
    storagePermission: PermissionState?,
    isActionInProgress: MutableState<Boolean>
) {
    // Each action clears isActionInProgress itself when it is done.
    val actions = listOf<Pair<String, suspend () -> Unit>>(
        "Set Home" to { setHomeWallpaperWithPermission(wallpaperPermission, context, wallpaper, snackbarHostState, isActionInProgress) },
        "Set Lock" to { setLockWallpaperWithPermission(wallpaperPermission, context, wallpaper, snackbarHostState, isActionInProgress) },
        "Download" to { downloadWallpaperWithStoragePermission(storagePermission, context, wallpaper, snackbarHostState, isActionInProgress) }
    )
    // The flag is set synchronously on tap, before the coroutine starts, so the buttons are
    // disabled from the next recomposition until the action clears it.
    actions.forEach { (label, action) ->
        Button(
            onClick = {
                isActionInProgress.value = true
                coroutineScope.launch { action() }
            },
            enabled = !isActionInProgress.value
        ) {
            Text(label)
        }
    }
}

/**
 * Loads the image through Coil off the main thread, converts it to a Bitmap and installs it on the
 * lock screen or the home screen, depending on isLockScreen.
 */
suspend fun setWallpaper(context: Context, imageUrl: String, isLockScreen: Boolean) {
    try {
        // allowHardware(false) makes Coil decode into a software bitmap, whose pixels toBitmap and
        // WallpaperManager can read; hardware bitmaps keep their pixels in GPU memory.
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .allowHardware(false)
            .build()
        // withContext(Dispatchers.IO) moves the image fetch off the caller's thread, while the
        // rest of the method stays on it.
        val result: ImageResult = withContext(Dispatchers.IO) {
            ImageLoader(context).execute(request)
        }
        // An ErrorResult is turned into an exception, so the catch below logs and rethrows it like
        // any other failure.
        if (result !is SuccessResult) throw Exception("Failed to load image")
        val bitmap = result.drawable.toBitmap()
        val wallpaperManager = WallpaperManager.getInstance(context)
        // A null crop hint uses the whole bitmap, and true allows backup. The flag picks exactly
        // one screen: FLAG_LOCK for the lock screen or FLAG_SYSTEM for the home screen.
        wallpaperManager.setBitmap(
            bitmap,
            null,
            true,
            if (isLockScreen) WallpaperManager.FLAG_LOCK else WallpaperManager.FLAG_SYSTEM
        )
        Log.d("WallpaperItem", "Wallpaper set successfully: ${if (isLockScreen) "Lock" else "Home"}")
    } catch (e: Exception) {
        Log.e("WallpaperItem", "Set wallpaper failed: ${e.message}", e)
        // The rethrown Exception carries only the message text, prefixed with "Failed to set
        // wallpaper: ". The original stack trace survives only in the log above, and callers must
        // catch the exception.
        throw Exception("Failed to set wallpaper: ${e.message}")
    }
}

/**
 * Loads the image through Coil and saves it as a JPEG in Downloads: through MediaStore from API 29
 * on, and as a plain file before that.
 */
suspend fun downloadWallpaper(context: Context, imageUrl: String, title: String) {
    try {
        // Unlike setWallpaper, this request keeps Coil's default hardware bitmap setting.
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .build()
        val result: ImageResult = withContext(Dispatchers.IO) {
            ImageLoader(context).execute(request)
        }
        if (result !is SuccessResult) throw Exception("Failed to load image")
        val bitmap = result.drawable.toBitmap()
        val contentValues = ContentValues().apply {
            // Appending the current milliseconds keeps names apart across repeated downloads of
            // one wallpaper; title "Sunset" at 123 ms gives "Sunset_123.jpg". The title goes into
            // the name unchanged.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "${title}_${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is used only by the MediaStore insert on API 29 and later; the older
            // branch reads just DISPLAY_NAME from these values.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val contentResolver = context.contentResolver
        // MediaStore's Downloads collection and RELATIVE_PATH exist from API 29 on; before that the
        // file goes into the public Downloads folder, which the storage permission lets us write.
        val outputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                ?: throw Exception("Failed to save image")
            contentResolver.openOutputStream(uri)
        } else {
            @Suppress("DEPRECATION")
            val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            // Uses the same name as the MediaStore entry, read back from DISPLAY_NAME. The mkdirs
            // call above creates the Downloads folder if it is missing, and its result is not
            // checked.
            File(folder, contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).outputStream()
        }
        // use closes the stream after compress, even when compress throws. Quality 100 is the
        // highest JPEG setting, and the file is a re-encoding of the decoded bitmap rather than
        // the served bytes.
        outputStream?.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
        Log.d("WallpaperItem", "Downloaded wallpaper: $title")
    } catch (e: Exception) {
        Log.e("WallpaperItem", "Download failed: ${e.message}", e)
        // Wrapped the same way as in setWallpaper: callers get an Exception whose message starts
        // with "Download failed: ".
        throw Exception("Download failed: ${e.message}")
    }
}
