package com.example.safesail.ui.regatta

import android.content.Context
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.safesail.data.race.RaceMark
import com.example.safesail.data.race.RaceStanding
import com.example.safesail.ui.map.MapMarkerIcons
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// ---------------- helpers ----------------

@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = SafeSailWhite,
    unfocusedTextColor = SafeSailWhite,
    cursorColor = SafeSailWhite,
    focusedBorderColor = Color(0xFF4FC3F7),
    unfocusedBorderColor = SafeSailGray,
    focusedLabelColor = SafeSailGray,
    unfocusedLabelColor = SafeSailGray
)

/**
 * Null shows "—" and negative values count as 0. Hours appear only when non-zero: 3725 gives
 * "1:02:05", 125 gives "2:05".
 */
private fun formatRaceTime(sec: Int?): String {
    if (sec == null) return "—"
    val s = sec.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val r = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, r) else "%d:%02d".format(m, r)
}

/** Redessine la carte de régate : parcours reliant les marques, zones, marqueurs. */
private fun refreshRaceMap(
    map: MapView,
    context: Context,
    marks: List<RaceMark>,
    standings: List<RaceStanding>,
    myLat: Double?,
    myLon: Double?,
    myName: String,
    nextMark: RaceMark?,
    followMe: Boolean
) {
    // 1. On enlève marqueurs, polygones et polylignes ; les autres overlays restent.
    map.overlays.removeAll { overlay ->
        overlay is Marker || overlay is org.osmdroid.views.overlay.Polygon || overlay is org.osmdroid.views.overlay.Polyline
    }

    // 2. Tracé du PARCOURS (lignes bleues reliant les marques du plan de régate)
    val courseLine = org.osmdroid.views.overlay.Polyline().apply {
        outlinePaint.color = android.graphics.Color.parseColor("#4FC3F7") // bleu roi
        outlinePaint.strokeWidth = 6f
        setPoints(marks.map { org.osmdroid.util.GeoPoint(it.lat, it.lon) })
    }
    // The line is built even with no marks, but it is only added when at least one mark exists.
    if (marks.isNotEmpty()) map.overlays.add(courseLine)

    // 3. Ligne de guidage jaune vers la prochaine marque, ajoutée après le parcours pour passer par-dessus
    if (myLat != null && myLon != null && nextMark != null) {
        val guideLine = org.osmdroid.views.overlay.Polyline().apply {
            outlinePaint.color = android.graphics.Color.parseColor("#FFEB3B") // Jaune cyber
            outlinePaint.strokeWidth = 10f
            outlinePaint.isAntiAlias = true
        }

        guideLine.setPoints(
            listOf(
                org.osmdroid.util.GeoPoint(myLat, myLon),
                org.osmdroid.util.GeoPoint(nextMark.lat, nextMark.lon)
            )
        )
        map.overlays.add(guideLine)
    }

    // 4. Les marques et zones circulaires
    marks.forEach { m ->
        val isNext = nextMark != null && m.id == nextMark.id

        // Code couleur des marques
        val arcoColor = when {
            // The next-mark check comes first, so a start or finish mark that is next also turns
            // yellow.
            isNext -> android.graphics.Color.parseColor("#FFEB3B") // Jaune si c'est la prochaine marque
            m.type == "start" -> android.graphics.Color.parseColor("#34D399") // Vert pour la ligne de départ
            m.type == "finish" -> android.graphics.Color.parseColor("#F87171") // Rouge pour la ligne d'arrivée
            else -> android.graphics.Color.parseColor("#38BDF8") // Bleu clair pour les marques de parcours
        }

        // On extrait les composantes R, G, B de cette couleur pour pouvoir les recycler
        val r = android.graphics.Color.red(arcoColor)
        val g = android.graphics.Color.green(arcoColor)
        val b = android.graphics.Color.blue(arcoColor)

        // Zone circulaire (agrandie pour la prochaine marque, 50 m minimum)
        val radiusMeters = if (isNext) (m.radiusM * 1.25).coerceAtLeast(50.0) else m.radiusM
        val circle = org.osmdroid.views.overlay.Polygon(map).apply {
            points = ArrayList(
                org.osmdroid.views.overlay.Polygon.pointsAsCircle(
                    org.osmdroid.util.GeoPoint(m.lat, m.lon),
                    radiusMeters
                ) as Collection<org.osmdroid.util.GeoPoint>
            )
            // Alpha out of 255: the fill stays translucent so the map shows through, while the
            // outline uses the opaque color.
            fillPaint.color = android.graphics.Color.argb(if (isNext) 90 else 50, r, g, b)
            fillPaint.style = android.graphics.Paint.Style.FILL
            outlinePaint.color = arcoColor
            outlinePaint.strokeWidth = if (isNext) 5f else 3f
        }
        map.overlays.add(circle)

        // La bouée : pastille ronde dessinée en mémoire
        val buoyMarker = Marker(map).apply {
            position = org.osmdroid.util.GeoPoint(m.lat, m.lon)
            title = "${m.seq}. ${m.name}"
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)

            // On crée une forme ronde parfaite sur-mesure
            val shape = android.graphics.drawable.shapes.OvalShape()
            val drawable = android.graphics.drawable.ShapeDrawable(shape).apply {
                // La prochaine bouée est plus grosse (40px), les autres normales (28px)
                val size = if (isNext) 40 else 28
                // These sizes set the marker's size in pixels; without them the oval has no size
                // of its own.
                intrinsicWidth = size
                intrinsicHeight = size
                paint.color = arcoColor
            }
            icon = drawable
        }
        map.overlays.add(buoyMarker)
    }

    // 5. Autres voiliers (via leur position dans le classement)
    standings.forEach { s ->
        val lat = s.lat
        val lon = s.lon
        // Boats without a known position are not drawn.
        if (lat == null || lon == null) return@forEach

        // Le voilier à sa propre position est dessiné plus bas
        if (myLat != null && myLon != null && Math.abs(lat - myLat) < 0.000001 && Math.abs(lon - myLon) < 0.000001) return@forEach

        map.overlays.add(
            Marker(map).apply {
                position = org.osmdroid.util.GeoPoint(lat, lon)
                title = "#${s.rank} ${s.name}"
                // Ancrage en bas de l'icône
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                icon = MapMarkerIcons.boatWithName(
                    context = context,
                    name = s.name,
                    isMe = false
                )
            }
        )
    }

    // 6. Sa propre position
    if (myLat != null && myLon != null) {
        // A blank name falls back to "ME", so the label is never empty.
        val finalName = if (myName.isBlank()) "ME" else myName

        // Icône du bateau avec son nom
        val myMarkerIcon = MapMarkerIcons.boatWithName(
            context = context,
            name = finalName,
            isMe = true
        )

        map.overlays.add(
            Marker(map).apply {
                position = org.osmdroid.util.GeoPoint(myLat, myLon)
                title = finalName

                // Ancrage en bas de l'icône
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)

                icon = myMarkerIcon
            }
        )
    }

    // 7. Cadrage initial
    if (followMe && myLat != null && myLon != null) {
        // Suivi du bateau
        map.controller.setCenter(org.osmdroid.util.GeoPoint(myLat, myLon))
        // Zoom is forced only below level 14, so a closer zoom chosen by the user is kept on each
        // refresh.
        if (map.zoomLevelDouble < 14.0) map.controller.setZoom(15.0)
    } else if (marks.isNotEmpty()) {
        // Sinon, on cadre tout le parcours (et sa propre position si connue)
        val pts = marks.map { org.osmdroid.util.GeoPoint(it.lat, it.lon) }.toMutableList()
        if (myLat != null && myLon != null) {
            pts.add(org.osmdroid.util.GeoPoint(myLat, myLon))
        }
        val box = org.osmdroid.util.BoundingBox.fromGeoPoints(pts)
        // The 100 px border keeps edge marks and your boat off the screen edge; false means no
        // animation on each refresh.
        map.zoomToBoundingBox(box, false, 100)
    } else if (myLat != null && myLon != null) {
        map.controller.setCenter(org.osmdroid.util.GeoPoint(myLat, myLon))
    }

    // Forces a redraw, since changing the overlay list alone does not trigger one.
    map.invalidate()
}
