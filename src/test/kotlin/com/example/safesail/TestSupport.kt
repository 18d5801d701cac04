/*
 * Shared test plumbing for the screen tests. FreshApp resets the app's process-wide singletons by
 * reflection and makes Architecture Components' work synchronous for the length of a test; it has
 * to be the outer rule so this happens before the activity starts. The top-level helpers feed GPS
 * fixes through the shadowed LocationManager, move the Compose clock past the splash, wait for
 * texts while running the main looper, and read the screen back as texts, a MapView or a PNG.
 */
package com.example.safesail

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.room.RoomDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.safesail.data.db.AppDatabase
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.ui.track.TrackRecorder
import java.io.File
import java.time.Duration
import org.junit.rules.ExternalResource
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf

/**
 * The app keeps process-wide singletons; Robolectric gives every test a new Application, so
 * these are emptied (the last database closed) before each test starts the activity. Room's work
 * runs at once on the calling (main) thread, so a coroutine that awaits it goes on where a phone
 * would, on the main thread.
 */
class FreshApp(private vararg val permissions: String) : ExternalResource() {
    override fun before() {
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            // LiveData checks isMainThread on setValue, so answering true lets values set from
            // Room's synchronous callbacks pass that check on any thread.
            override fun isMainThread() = true
        })
        // Fields are looked up by name; if one of these singleton fields is renamed,
        // getDeclaredField throws NoSuchFieldException and every test using FreshApp fails in
        // before().
        listOf(
            SafeSailLocationManager::class.java to "instance",
            AppDatabase::class.java to "INSTANCE",
            TrackRecorder::class.java to "instance",
        ).forEach { (owner, name) ->
            owner.getDeclaredField(name).apply {
                isAccessible = true
                (get(null) as? RoomDatabase)?.close()
                set(null, null)
            }
        }
        if (permissions.isNotEmpty()) {
            shadowOf(ApplicationProvider.getApplicationContext<SafeSailApplication>()).grantPermissions(*permissions)
        }
    }

    override fun after() {
        // Passing null puts back the default executor, so later tests do not run disk work on the
        // calling thread.
        ArchTaskExecutor.getInstance().setDelegate(null)
    }
}

/**
 * Fine before coarse: RegattaTest compares this list with the prompt's names, so the order has to
 * match the app's request.
 */
val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Feeds one fix through Android's LocationManager, as the GPS would, a second after the last. */
fun feedFix(lat: Double, lon: Double, accuracy: Float = 3f, speedMs: Float = 0f, bearing: Float = 0f) {
    // Idling the main looper for 1.1 s moves Robolectric's SystemClock on, so elapsedRealtimeNanos
    // below lies past the previous fix's, and it runs any task due by then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
    val app = ApplicationProvider.getApplicationContext<SafeSailApplication>()
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            speed = speedMs
            this.bearing = bearing
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )
}

/** Waits out the splash; Home is then on screen. */
fun AndroidComposeTestRule<*, *>.passSplash() {
    mainClock.autoAdvance = false
    // 1.7 s of frame time has to cover the splash delay; advancing the paused clock by hand makes
    // this exact rather than waiting in real time.
    mainClock.advanceTimeBy(1_700)
    mainClock.autoAdvance = true
    waitForIdle()
}

/** Taps a Home card, scrolling the list to it first. */
fun AndroidComposeTestRule<*, *>.openCard(title: String) {
    onNodeWithText(title).performScrollTo().performClick()
}

/** The osmdroid map on screen. */
fun AndroidComposeTestRule<*, *>.mapView(): MapView {
    fun find(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return find(activity.window.decorView)!!
}

/** Waits for a text, letting the main thread run what the app's background work posted to it. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) = waitUntil(20_000) {
    waitForIdle()
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** Every text on screen, in drawing order. */
fun AndroidComposeTestRule<*, *>.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
        // A node may carry several texts; each is added. Because the tree is unmerged, texts
        // inside buttons and cards stay separate entries.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}

/** Draws the activity's window into a PNG file. */
fun AndroidComposeTestRule<*, *>.screenshot(file: File) {
    val view = activity.window.decorView
    // createBitmap throws IllegalArgumentException when the window has not been laid out and its
    // width or height is 0.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    // PNG is lossless, so the quality 100 is ignored.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
