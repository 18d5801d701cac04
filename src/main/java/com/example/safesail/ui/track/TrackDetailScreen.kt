/*
 * Shows one stored track on an osmdroid map. The track row is loaded asynchronously, and setting
 * that state recomposes the screen. Recomposition runs the AndroidView update block, which parses
 * the stored JSON points, redraws the route with start and end markers, and fits the camera to it.
 * Until the row arrives, the title falls back to "Track" and no overlays are drawn.
 */
package com.example.safesail.ui.track

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.example.safesail.SafeSailApplication
import com.example.safesail.data.db.TrackEntity
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.map.SafeSailTileSource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

@Composable
fun TrackDetailScreen(trackId: String, onBack: () -> Unit) {
    val strings = LocalAppStrings.current
    var track by remember { mutableStateOf<TrackEntity?>(null) }
    val gson = remember { Gson() }

    // Keyed on trackId, so a different id cancels the running load and starts a new one.
    LaunchedEffect(trackId) {
        val db = SafeSailApplication.instance.database
        track = db.trackDao().getById(trackId)
    }

    ScreenScaffold(title = track?.name ?: "Track", onBack = onBack) {
        // The factory builds the MapView once. The update block reruns whenever the track state it
        // reads changes, so parsing and drawing live there.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                MapView(ctx).apply {
                    setTileSource(SafeSailTileSource.BASE_MAP)
                    setMultiTouchControls(true)
                }
            },
            update = { map ->
                val t = track ?: return@AndroidView
                val listType = object : TypeToken<List<Map<String, Double>>>() {}.type
                val points: List<Map<String, Double>> =
                    gson.fromJson(t.pointsJson, listType) ?: emptyList()

                val geoPoints = points.mapNotNull { p ->
                    val lat = p["lat"] ?: return@mapNotNull null
                    // Entries missing either key are skipped rather than failing; for example, an
                    // entry holding only "lat" yields no GeoPoint. A null parse result has already
                    // become an empty list.
                    val lon = p["lon"] ?: return@mapNotNull null
                    GeoPoint(lat, lon)
                }

                map.overlays.clear()
                if (geoPoints.size >= 2) {
                    // Overlays are cleared first so repeated updates do not stack duplicates. With
                    // fewer than two points nothing is drawn and the camera stays where it was.
                    map.overlays.add(Polyline().apply {
                        outlinePaint.color = android.graphics.Color.WHITE
                        outlinePaint.strokeWidth = 6f
                        setPoints(geoPoints)
                    })
                    map.overlays.add(Marker(map).apply {
                        position = geoPoints.first()
                        // Marker titles come from the localized string table.
                        title = strings["start_point"]
                    })
                    map.overlays.add(Marker(map).apply {
                        position = geoPoints.last()
                        title = strings["end_point"]
                    })
                    // Fits the camera to all points without animation, keeping an 80-pixel border.
                    map.zoomToBoundingBox(BoundingBox.fromGeoPoints(geoPoints), false, 80)
                }
                map.invalidate()
            }
        )
    }
}
