/*
 * Draws map markers as bitmaps whose sizes are given in dp and scaled by the context's display
 * density, then wraps each bitmap in a BitmapDrawable bound to the context's resources. Each
 * public method reads the density, allocates a new ARGB_8888 bitmap, paints shapes and centred
 * text onto it through a Canvas, and returns it. Nothing is cached, so every call allocates a
 * fresh bitmap. communityMark picks one of the private bitmap builders from a lowercased kind
 * string and falls back to the hazard triangle for any kind it does not recognise.
 */
package com.example.safesail.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * Bitmap map markers: own boat and AIS targets (name + sail icon),
 * orange waypoint badges, and community map icons.
 */
object MapMarkerIcons {

    /**
     * Colours are written as 0xAARRGGBB literals, which are Long because they exceed
     * Int.MAX_VALUE; toInt keeps the bit pattern, so each opaque colour becomes a negative Int
     * that Paint accepts.
     */
    private const val ORANGE = 0xFFFF9800.toInt()
    private const val ORANGE_ACTIVE = 0xFFFF6D00.toInt()
    private const val BOAT_ME = 0xFF29B6F6.toInt()
    private const val BOAT_AIS = 0xFF66BB6A.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val BLACK = 0xFF000000.toInt()

    /**
     * Stacks a name pill above a small sailing-boat glyph. The mine flag selects both the colour
     * pair and the default text used for a blank name.
     */
    fun boatWithName(context: Context, name: String, mine: Boolean = true): Drawable {
        val density = context.resources.displayMetrics.density
        // Blank or whitespace-only names fall back to "ME" or "SHIP". The result is uppercased and
        // then cut to 14 characters, so "  sea breeze " becomes "SEA BREEZE".
        val text = name.trim().ifBlank { if (mine) "ME" else "SHIP" }.uppercase()
            .take(14)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            textSize = 11f * density
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val tw = textPaint.measureText(text)
        val padX = 8f * density
        val padY = 4f * density
        val labelH = textPaint.textSize + padY * 2
        // The pill is never narrower than 36dp. At density 2, text measuring 20px gives
        // 20+32=52px, which is raised to 72px.
        val labelW = maxOf(tw + padX * 2, 36f * density)
        val boatSize = 28f * density
        val gap = 3f * density
        // The bitmap is as wide as the wider of the pill and the boat plus 8dp. toInt truncates,
        // so the bitmap can be up to one pixel narrower than labelW.
        val totalW = maxOf(labelW, boatSize + 8f * density).toInt()
        // The height stacks the pill, the gap and the boat box. Every boat coordinate below is
        // expressed as a fraction of boatSize measured from by.
        val totalH = (labelH + gap + boatSize).toInt()

        val bmp = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Name pill
        val pillBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (mine) 0xCC0277BD.toInt() else 0xCC2E7D32.toInt()
        }
        // Centres the pill horizontally. When the pill sets the bitmap width, pillLeft is 0 or a
        // fraction left over from truncation.
        val pillLeft = (totalW - labelW) / 2f
        canvas.drawRoundRect(
            RectF(pillLeft, 0f, (totalW + labelW) / 2f, labelH),
            8f * density, 8f * density, pillBg,
        )
        // Ascent is negative and descent is positive, so subtracting half their sum moves the
        // baseline down until the glyphs are vertically centred on labelH/2.
        canvas.drawText(text, totalW / 2f, labelH / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)

        // Boat hull + sail
        val cx = totalW / 2f
        val by = labelH + gap
        val boatPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (mine) BOAT_ME else BOAT_AIS
            style = Paint.Style.FILL
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            style = Paint.Style.STROKE
            strokeWidth = 1.5f * density
        }
        // Hull (simplified sailing boat)
        val hull = Path().apply {
            // The hull is a trapezoid with a wide deck edge at 55% of boatSize and a narrower
            // bottom at 92%, each drawn symmetrically about cx.
            moveTo(cx - boatSize * 0.38f, by + boatSize * 0.55f)
            lineTo(cx + boatSize * 0.38f, by + boatSize * 0.55f)
            lineTo(cx + boatSize * 0.22f, by + boatSize * 0.92f)
            lineTo(cx - boatSize * 0.22f, by + boatSize * 0.92f)
            close()
        }
        // The fill is drawn before the stroke so that the outline stays visible on top of the
        // filled shape.
        canvas.drawPath(hull, boatPaint)
        canvas.drawPath(hull, stroke)
        // Sail
        val sail = Path().apply {
            // The sail is a right triangle running from near the top down to the deck line, lying
            // entirely to the right of the mast at cx.
            moveTo(cx, by + boatSize * 0.08f)
            lineTo(cx + boatSize * 0.32f, by + boatSize * 0.52f)
            lineTo(cx, by + boatSize * 0.52f)
            close()
        }
        canvas.drawPath(sail, boatPaint)
        canvas.drawPath(sail, stroke)
        // Mast
        canvas.drawLine(
            cx, by + boatSize * 0.06f,
            cx, by + boatSize * 0.55f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The mast is drawn last, so it covers the sail's left edge. drawLine uses
                // strokeWidth even though the paint style is left at its default.
                color = WHITE
                strokeWidth = 2f * density
            },
        )

        return BitmapDrawable(context.resources, bmp)
    }

    /**
     * An active waypoint is drawn larger (22dp instead of 16dp), gains an outer ring and uses a
     * different orange.
     */
    fun orangeWaypoint(context: Context, active: Boolean): Drawable {
        val density = context.resources.displayMetrics.density
        val size = ((if (active) 22 else 16) * density).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = size / 2f
        val cy = size / 2f
        // The circle is inset by 1.5dp so that strokes centred on its edge are not clipped by the
        // bitmap border.
        val radius = size / 2f - 1.5f * density

        // The white ring sits on the full radius. The fill and the dark ring below then shrink by
        // 3dp so they fit inside it.
        if (active) {
            val outer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = WHITE
                style = Paint.Style.STROKE
                strokeWidth = 2.5f * density
            }
            canvas.drawCircle(cx, cy, radius, outer)
        }

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (active) ORANGE_ACTIVE else ORANGE
            style = Paint.Style.FILL
        }
        canvas.drawCircle(cx, cy, if (active) radius - 3f * density else radius, fill)

        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BLACK
            style = Paint.Style.STROKE
            strokeWidth = 1f * density
            // Setting color also sets alpha, so alpha must be assigned after color; 80 out of 255
            // makes this outline faint.
            alpha = 80
        }
        canvas.drawCircle(cx, cy, if (active) radius - 3f * density else radius, ring)

        return BitmapDrawable(context.resources, bmp)
    }

    /**
     * depthM is only read for the "depth" kind, and every other kind ignores it.
     */
    fun communityMark(context: Context, kind: String, depthM: Double? = null): Drawable {
        val density = context.resources.displayMetrics.density
        // Lowercasing makes the match case-insensitive, so "Cardinal_N" selects the same icon as
        // "cardinal_n".
        val bmp = when (kind.lowercase()) {
            "buoy" -> buoyBitmap(density, 0xFFE53935.toInt(), 0xFF43A047.toInt())
            "buoy_port" -> buoyBitmap(density, 0xFFE53935.toInt(), 0xFFC62828.toInt())
            "buoy_stbd" -> buoyBitmap(density, 0xFF43A047.toInt(), 0xFF2E7D32.toInt())
            "cardinal_n" -> cardinalBitmap(density, "N", yellowTop = false)
            "cardinal_e" -> cardinalBitmap(density, "E", yellowTop = false)
            "cardinal_s" -> cardinalBitmap(density, "S", yellowTop = true)
            "cardinal_w" -> cardinalBitmap(density, "W", yellowTop = true)
            "depth" -> depthBitmap(density, depthM)
            else -> hazardBitmap(density)
        }
        return BitmapDrawable(context.resources, bmp)
    }

    /**
     * Draws a filled triangle with a white outline and a white "!" glyph, on a 34dp square with a
     * 2dp inset on each side.
     */
    private fun hazardBitmap(density: Float): Bitmap {
        val size = (34 * density).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val triangle = Path().apply {
            moveTo(size / 2f, 2f * density)
            lineTo(size - 2f * density, size - 2f * density)
            lineTo(2f * density, size - 2f * density)
            close()
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE53935.toInt()
            style = Paint.Style.FILL
        }
        c.drawPath(triangle, fill)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
        }
        c.drawPath(triangle, stroke)
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            textSize = 16f * density
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // The text is centred at 72% of the height rather than 50%, which places the mark in the
        // wider lower part of the triangle.
        c.drawText("!", size / 2f, size * 0.72f - (txt.descent() + txt.ascent()) / 2f, txt)
        return bmp
    }

    /**
     * Draws a triangular top spanning 2–14dp, a rounded body spanning 14–28dp, and a ringed circle
     * centred at 30dp with radius 5dp. The circle reaches 35dp, so it fits the 36dp height.
     */
    private fun buoyBitmap(density: Float, topColor: Int, bodyColor: Int): Bitmap {
        val w = (28 * density).toInt()
        val h = (36 * density).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = w / 2f
        val topPath = Path().apply {
            moveTo(cx, 2f * density)
            lineTo(cx + 9f * density, 14f * density)
            lineTo(cx - 9f * density, 14f * density)
            close()
        }
        c.drawPath(topPath, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = topColor
            style = Paint.Style.FILL
        })
        val body = RectF(cx - 7f * density, 14f * density, cx + 7f * density, 28f * density)
        c.drawRoundRect(body, 3f * density, 3f * density, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = bodyColor
            style = Paint.Style.FILL
        })
        val eye = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF1B5E20.toInt()
            style = Paint.Style.FILL
        }
        c.drawCircle(cx, 30f * density, 5f * density, eye)
        c.drawCircle(cx, 30f * density, 5f * density, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            style = Paint.Style.STROKE
            strokeWidth = 1.2f * density
        })
        return bmp
    }

    /**
     * The whole diamond is first filled with the top colour. Its lower half is then painted over
     * in the contrasting colour, and the outline and the letter are drawn last.
     */
    private fun cardinalBitmap(density: Float, label: String, yellowTop: Boolean): Bitmap {
        val size = (34 * density).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = size / 2f
        val cy = size / 2f
        val yellow = 0xFFFDD835.toInt()
        val black = 0xFF212121.toInt()
        val diamond = Path().apply {
            moveTo(cx, 2f * density)
            lineTo(size - 2f * density, cy)
            lineTo(cx, size - 2f * density)
            lineTo(2f * density, cy)
            close()
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // yellowTop is true for S and W and false for N and E, as set by communityMark.
            color = if (yellowTop) yellow else black
            style = Paint.Style.FILL
        }
        c.drawPath(diamond, fill)
        // lower half in the contrasting colour
        val bot = Path().apply {
            moveTo(2f * density, cy)
            lineTo(cx, size - 2f * density)
            lineTo(size - 2f * density, cy)
            close()
        }
        c.drawPath(bot, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (yellowTop) black else yellow
            style = Paint.Style.FILL
        })
        c.drawPath(diamond, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            style = Paint.Style.STROKE
            strokeWidth = 1.8f * density
        })
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            textSize = 13f * density
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            // The dark shadow keeps the white letter readable where it overlaps the yellow half.
            setShadowLayer(2f * density, 0f, 0f, BLACK)
        }
        c.drawText(label, cx, cy - (txt.descent() + txt.ascent()) / 2f, txt)
        return bmp
    }

    private fun depthBitmap(density: Float, depth: Double?): Bitmap {
        // A null depth shows "m". Depths of 10 or more show whole metres and smaller depths show
        // one decimal, so 12.6 gives "13" and 3.14 gives "3.1". format uses the default locale, so
        // the decimal separator may be a comma, and take(5) cuts longer labels.
        val label = when {
            depth == null -> "m"
            depth >= 10 -> "%.0f".format(depth)
            else -> "%.1f".format(depth)
        }.take(5)
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            textSize = 11f * density
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val tw = txt.measureText(label)
        val pad = 7f * density
        // The badge diameter is at least 30dp and grows with the label width plus 7dp of padding
        // on each side.
        val diameter = maxOf(30 * density, tw + pad * 2)
        val size = diameter.toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = size / 2f
        val cy = size / 2f
        // As in orangeWaypoint, the radius is inset by 1.5dp so the 2dp outline is not clipped at
        // the bitmap edge.
        val r = size / 2f - 1.5f * density
        c.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF1565C0.toInt()
            style = Paint.Style.FILL
        })
        c.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
        })
        c.drawText(label, cx, cy - (txt.descent() + txt.ascent()) / 2f, txt)
        return bmp
    }
}
