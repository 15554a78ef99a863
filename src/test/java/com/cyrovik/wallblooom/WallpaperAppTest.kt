/*
 * Drives MainActivity end to end under Robolectric and checks the outcome through Compose text
 * nodes and the shadows of WallpaperManager, the content resolver and the activity. Every UI test
 * calls launch first, which makes a FeedServer over a feed folder, may grant SET_WALLPAPER, starts
 * the activity, and starts the server only once the first frame is idle; tearDown then stops both.
 * Expected titles come from the same wallpapers.json the server reads, so index-based assertions
 * follow the feed's order. The last test skips the UI and calls the download helper directly.
 */
package com.cyrovik.wallblooom

import android.Manifest
import android.app.Application
import android.app.WallpaperManager
import android.content.ContentUris
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.PermissionStatus
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

// MainActivity under Robolectric, with the feed stand-in from stubs/ serving stubs/feed on localhost:8080.
// Run alone, the start test is the way to start the app: mvn test -Dtest=WallpaperAppTest#start
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough for every card, so that clicks land without scrolling.
@Config(qualifiers = "h8000dp")
class WallpaperAppTest {
    /**
     * Sets no content and starts no activity itself: nodes appear only once launch starts
     * MainActivity, and waitForIdle and mainClock then act on that activity's composition.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Fresh for each test and deleted after it: an empty root for feedDownSaysSo, and the parent
     * of the broken-image feed folder.
     */
    @get:Rule val folder = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Resolved against the working directory, so from anywhere but the project root, reading
     * titles throws and every test fails at construction.
     */
    private val feed = File("stubs/feed")
    /**
     * Same file the server serves, in the same order: titles[8] is the ninth card, the first one
     * that Load more holds back.
     */
    private val titles = JSONArray(File(feed, "wallpapers.json").readText()).let { json ->
        List(json.length()) { json.getJSONObject(it).getString("title") }
    }
    private var server: FeedServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    // SET_WALLPAPER is granted as the system grants it at install, unless grant is false.
    private fun launch(feedFolder: File = feed, grant: Boolean = true) {
        // HttpServer.create binds localhost:8080 at once, so only one FeedServer can exist at a
        // time; tearDown's stop frees the port for the next test.
        server = FeedServer(feedFolder)
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The feed answers after the first frame, as over a network: the test's effects resume on the
        // feed's thread, and an answer in the middle of the first frame could be missed.
        rule.waitForIdle()
        server?.start()
    }

    /**
     * Polls until at least one node has exactly this text, failing after 30 000 ms; unlike
     * onNodeWithText, it does not fail when several nodes match.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun wallpaper(flag: Int) = shadowOf(WallpaperManager.getInstance(app)).getBitmap(flag)

    /**
     * Every insert recorded by the shadow of the application's content resolver; an empty list
     * means no download inserted a row.
     */
    private fun inserts() = shadowOf(app.contentResolver).insertStatements

    @After
    fun tearDown() {
        server?.stop()
        scenario?.close()
        // Compose's main dispatcher outlives the test: leave it no message for Robolectric to drop.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun start() {
        launch()
        waitForText(titles[0])
        titles.take(8).forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText(titles[8]).assertDoesNotExist()
        rule.onAllNodesWithText("Download").assertCountEquals(8)
    }

    @Test
    fun loadMoreShowsTheRestThenGoes() {
        launch()
        waitForText(titles[0])
        rule.onNodeWithText("Load more").performClick()
        // One press must reach the end of the feed: titles[9] appears and the button is gone.
        rule.onNodeWithText(titles[9]).assertExists()
        rule.onNodeWithText("Load more").assertDoesNotExist()
    }

    @Test
    fun filterNarrowsToOneCategoryAndAllBringsAllBack() {
        launch()
        waitForText(titles[0])
        // Clicking the current filter, All, lists the categories; hasClickAction narrows the
        // match, since onNode fails when more than one node has the text.
        rule.onNodeWithText("All").performClick()
        rule.onNode(hasText("Space") and hasClickAction()).performClick()
        // Moon Surface and Green Forest are named outright, so the feed must keep them in Space
        // and in another category.
        rule.onNodeWithText("Moon Surface").assertExists()
        rule.onNodeWithText("Green Forest").assertDoesNotExist()
        rule.onNode(hasText("Space") and hasClickAction()).performClick()
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithText("Green Forest").assertExists()
    }

    @Test
    fun searchMatchesTitlesInAnyCase() {
        launch()
        waitForText(titles[0])
        rule.onNode(hasSetTextAction()).performTextInput("oCEAN")
        rule.onNodeWithText("Ocean Waves").assertExists()
        rule.onNodeWithText("Green Forest").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("Green Forest").assertExists()
    }

    @Test
    fun feedDownSaysSo() {
        // An empty folder: the feed answers 404, after the first frame like the rest.
        launch(feedFolder = folder.root)
        waitForText("Failed to load wallpapers")
    }

    @Test
    fun setHomeSetsTheCardsImageAndHoldsTheCardsActionsMeanwhile() {
        launch()
        waitForText(titles[0])
        rule.onAllNodesWithText("Set Home")[0].performClick()
        rule.onAllNodesWithText("Download")[0].assertIsNotEnabled()
        waitForText("Home wallpaper set")
        // Only pixel (0, 0) is compared, so any image with that top-left colour would pass.
        assertEquals(0xFF2E7D32.toInt(), wallpaper(WallpaperManager.FLAG_SYSTEM)!!.getPixel(0, 0))
        assertNull(wallpaper(WallpaperManager.FLAG_LOCK))
        // advanceTimeBy moves Compose's clock 5 000 ms without real waiting, after which the
        // card's Download must be enabled again.
        rule.mainClock.advanceTimeBy(5_000)
        rule.onAllNodesWithText("Download")[0].assertIsEnabled()
    }

    @Test
    fun setLockSetsTheLockWallpaper() {
        launch()
        waitForText(titles[0])
        // Index 1 is the second card, so the lock image comes from titles[1].
        rule.onAllNodesWithText("Set Lock")[1].performClick()
        waitForText("Lock wallpaper set")
        assertEquals(0xFF263238.toInt(), wallpaper(WallpaperManager.FLAG_LOCK)!!.getPixel(0, 0))
    }

    @Test
    fun downloadSavesAJpegToDownloads() {
        launch()
        waitForText(titles[0])
        // Receives whatever the app writes to the URI of its first inserted row.
        val jpeg = ByteArrayOutputStream()
        // The activity's resolver numbers its first insert 1.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), jpeg)
        rule.onAllNodesWithText("Download")[0].performClick()
        waitForText("Downloaded Green Forest")
        val insert = inserts().single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        // For example, Green Forest_42.jpg passes; what the digits mean is not checked.
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Green Forest_\\d+\\.jpg")))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // FF D8 starts every JPEG; and 0xFF turns signed bytes into 0 to 255, so byte -1 becomes
        // 255 (0xFF) and matches.
        assertEquals(listOf(0xFF, 0xD8), jpeg.toByteArray().take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun downloadBeforeApi29SavesAJpegToTheDownloadsFolder() {
        launch()
        waitForText(titles[0])
        // Only the download runs as on Android 9: the screen's libraries need newer classes there.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            rule.onAllNodesWithText("Download")[0].performClick()
            waitForText("Downloaded Green Forest")
        } finally {
            // finally restores API 35 even when waitForText throws, so frames after the download
            // run at that level again.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        // listFiles is null when the folder does not exist, and single fails unless exactly one
        // file was written.
        val file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single()
        assertTrue(file.name.startsWith("Green Forest_"))
        assertEquals(listOf(0xFF, 0xD8), file.readBytes().take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun withoutWallpaperPermissionSetHomeAsksAndSetsNothing() {
        launch(grant = false)
        waitForText(titles[0])
        rule.onAllNodesWithText("Set Home")[0].performClick()
        waitForText("Wallpaper permission required")
        scenario!!.onActivity {
            // The activity asked for SET_WALLPAPER alone, in its last request.
            assertEquals(listOf(Manifest.permission.SET_WALLPAPER), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun anImageThatFailsToLoadIsNeitherSetNorDownloaded() {
        // newFolder gives a fresh subfolder holding only the JSON, so the image path in it answers
        // 404.
        val broken = folder.newFolder()
        File(broken, "wallpapers.json").writeText(
            """[{"title": "Gone", "image": "http://localhost:8080/images/gone.png", "category": "City", "type": "phone"}]"""
        )
        launch(broken)
        waitForText("Gone")
        rule.onNodeWithText("Set Home").performClick()
        // The expected text nests three messages, so rewording any layer breaks this assertion.
        waitForText("Failed to set home wallpaper: Failed to set wallpaper: Failed to load image")
        // Moves the clock 5 000 ms, as in the Set Home test, so Download is enabled again before
        // it is clicked.
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("Download").performClick()
        waitForText("Download failed: Download failed: Failed to load image")
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM))
        assertTrue(inserts().isEmpty())
    }

    @Test
    fun deniedStoragePermissionAsksInsteadOfDownloading() = runBlocking {
        var requested = false
        // Reports denied without rationale and records that a request was launched.
        val denied = object : PermissionState {
            override val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
            override val status = PermissionStatus.Denied(shouldShowRationale = false)
            override fun launchPermissionRequest() { requested = true }
        }
        val snackbarHostState = SnackbarHostState()
        // Starts true so that the final assertion shows the helper cleared it.
        val isProcessing = mutableStateOf(true)
        val download = launch {
            downloadWallpaperWithStoragePermission(denied, app, Wallpaper("Gone", "", "City", "phone"), snackbarHostState, isProcessing)
        }
        // yield lets the helper run until it suspends, here in the snackbar, before the asserts;
        // dismiss then resumes it so join can finish.
        yield()
        assertTrue(requested)
        assertEquals("Storage permission required", snackbarHostState.currentSnackbarData?.visuals?.message)
        snackbarHostState.currentSnackbarData?.dismiss()
        download.join()
        assertFalse(isProcessing.value)
        assertTrue(inserts().isEmpty())
    }
}
