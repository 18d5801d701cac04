package com.example.safesail.ui.map

import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.MapTileIndex

/**
 * Online chart sources.
 * – `BASE_MAP` / `CARTO_VOYAGER`: Esri street basemap
 * – `OPEN_SEAMAP`: nautical seamark overlay on top of the basemap
 */
object SafeSailTileSource {

    /** Esri World Street Map raster tiles. */
    val BASE_MAP: XYTileSource = object : XYTileSource(
        "EsriWorldStreetMap",
        0,
        19,
        256,
        ".jpg",
        arrayOf(
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/",
            "https://services.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/",
        ),
        "© Esri © OpenStreetMap contributors",
    ) {
        // Esri tiles are addressed as …/tile/{z}/{y}/{x}
        override fun getTileURLString(pMapTileIndex: Long): String {
            // Esri orders the path as zoom/row/column, so y comes before x, unlike OpenSeaMap's
            // z/x/y. No extension is appended, so ".jpg" is never used in these URLs.
            val z = MapTileIndex.getZoom(pMapTileIndex)
            val x = MapTileIndex.getX(pMapTileIndex)
            val y = MapTileIndex.getY(pMapTileIndex)
            return baseUrl + z + "/" + y + "/" + x
        }
    }

    /** Deprecated alias — CARTO requires an API key; use [BASE_MAP]. */
    @Deprecated("CARTO requires API key; use BASE_MAP", ReplaceWith("BASE_MAP"))
    val CARTO_VOYAGER = BASE_MAP

    /** OpenSeaMap seamark overlay (PNG tiles). */
    val OPEN_SEAMAP: XYTileSource = object : XYTileSource(
        "OpenSeaMap",
        0,
        18,
        256,
        ".png",
        arrayOf(
            "https://t1.openseamap.org/seamark/",
            "https://tiles.openseamap.org/seamark/",
        ),
        "© OpenSeaMap",
    ) {
        // This is the standard z/x/y layout with the ".png" ending. baseUrl is one of the two
        // listed seamark servers.
        override fun getTileURLString(pMapTileIndex: Long): String =
            baseUrl +
                MapTileIndex.getZoom(pMapTileIndex) + "/" +
                MapTileIndex.getX(pMapTileIndex) + "/" +
                MapTileIndex.getY(pMapTileIndex) + mImageFilenameEnding
    }
}
