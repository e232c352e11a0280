package org.zalvotix.admin.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect

/**
 * Simplified vector national flags, drawn into a [DrawScope]. Each flag is an
 * approximation of the real design. Callers can use [has] to check whether a
 * country has a flag.
 */
object Flags {

    /** Whether we have a flag for this exact [country] (English display name). */
    fun has(country: String?): Boolean = country != null && country in draw

    /** The painter for [country], or null if unknown. Fills the given draw size. */
    internal fun painter(country: String): (DrawScope.() -> Unit)? = draw[country]

    // ---- palette ----
    private val Blue = Color(0xFF0A3A8C)
    private val Red = Color(0xFFD52B1E)
    private val White = Color(0xFFF7F7F7)
    private val Gold = Color(0xFFFFCC00)
    private val Green = Color(0xFF009246)
    private val Black = Color(0xFF1A1A1A)

    // ---- country -> painter ----
    private val draw: Map<String, DrawScope.() -> Unit> = buildMap {
        // Vertical tricolours
        put("France") { bands(listOf(Color(0xFF0055A4), White, Color(0xFFEF4135)), vertical = true) }
        put("Italy") { bands(listOf(Green, White, Color(0xFFCE2B37)), vertical = true) }
        put("Ireland") { bands(listOf(Color(0xFF169B62), White, Color(0xFFFF883E)), vertical = true) }
        put("Belgium") { bands(listOf(Black, Color(0xFFFDDA24), Color(0xFFEF3340)), vertical = true) }

        // Horizontal bands
        put("Germany") { bands(listOf(Black, Color(0xFFDD0000), Gold)) }
        put("Netherlands") { bands(listOf(Color(0xFFAE1C28), White, Color(0xFF21468B))) }
        put("Austria") { bands(listOf(Color(0xFFED2939), White, Color(0xFFED2939))) }
        put("Poland") { bands(listOf(White, Color(0xFFDC143C))) }
        put("Lithuania") { bands(listOf(Color(0xFFFDB913), Color(0xFF006A44), Color(0xFFC1272D))) }
        // A colour listed twice makes a band twice as tall: four equal quarters give a yellow
        // middle half.
        put("Spain") { bands(listOf(Color(0xFFAA151B), Color(0xFFF1BF00), Color(0xFFF1BF00), Color(0xFFAA151B))) }

        // Portugal: red field with green hoist part, gold disc on the divide
        put("Portugal") {
            drawRect(Color(0xFFDA291C))
            drawRect(
                Color(0xFF046A38),
                size = Size(size.width * 0.4f, size.height)
            )
            // The disc is centred at x=0.4 of the width, exactly on the green/red divide.
            drawCircle(
                Color(0xFFFFE900),
                radius = size.height * 0.2f,
                center = Offset(size.width * 0.4f, size.height / 2)
            )
        }

        // Nordic crosses (field, then a cross; some add a narrower inner cross)
        put("Finland") { nordic(White, Color(0xFF002F6C)) }
        put("Sweden") { nordic(Color(0xFF006AA7), Color(0xFFFECC02)) }
        put("Denmark") { nordic(Color(0xFFC8102E), White) }
        put("Norway") { nordic(Color(0xFFBA0C2F), White, inner = Color(0xFF00205B)) }
        put("Iceland") { nordic(Color(0xFF02529C), White, inner = Color(0xFFDC1E35)) }
        put("Switzerland") {
            drawRect(Red)
            // white cross, arms 0.2 thick and 0.6 long relative to the height
            val t = size.height * 0.2f
            val l = size.height * 0.6f
            drawRect(
                White,
                topLeft = Offset(center.x - t / 2, center.y - l / 2),
                size = Size(t, l)
            )
            drawRect(
                White,
                topLeft = Offset(center.x - l / 2, center.y - t / 2),
                size = Size(l, t)
            )
        }

        put("United Kingdom") { union() }

        put("United States") {
            // 13 stripes + canton
            val stripeCount = 13
            // Even indices are red, so with 13 stripes both the first and the last stripe are red.
            for (i in 0 until stripeCount) {
                drawRect(
                    if (i % 2 == 0) Color(0xFFB22234) else White,
                    topLeft = Offset(0f, size.height * i / stripeCount),
                    size = Size(size.width, size.height / stripeCount + 0.5f)
                )
            }
            // The canton's height is 7/13 of the flag, so it ends at the bottom of the seventh
            // stripe.
            val canton = Size(size.width * 0.42f, size.height * 7 / stripeCount.toFloat())
            drawRect(Color(0xFF3C3B6E), size = canton)
            // stars: a coarse grid of dots in the canton
            val rows = 3
            val cols = 4
            for (r in 0 until rows) for (c in 0 until cols) {
                // Columns sit at 0.75/4.5 to 3.75/4.5 of the canton width (about 0.17 to 0.83),
                // and rows at 0.6/3.2 to 2.6/3.2 (about 0.19 to 0.81), so the dots stay inside the
                // canton.
                drawCircle(
                    White,
                    radius = size.height * 0.035f,
                    center = Offset(
                        canton.width * (c + 0.75f) / (cols + 0.5f),
                        canton.height * (r + 0.6f) / (rows + 0.2f)
                    )
                )
            }
        }

        put("Canada") {
            // white field, two red side bars, red maple leaf (simplified star)
            drawRect(White)
            drawRect(Red, size = Size(size.width / 4, size.height))
            drawRect(Red, topLeft = Offset(size.width * 3 / 4, 0f), size = Size(size.width / 4 + 0.5f, size.height))
            val cx = center.x
            val cy = center.y
            val r = size.height * 0.3f
            val leaf = Path().apply {
                moveTo(cx, cy - r)
                lineTo(cx + r * 0.9f, cy + r * 0.15f)
                lineTo(cx + r * 0.15f, cy + r * 0.35f)
                lineTo(cx + r * 0.1f, cy + r)
                lineTo(cx - r * 0.1f, cy + r)
                lineTo(cx - r * 0.15f, cy + r * 0.35f)
                lineTo(cx - r * 0.9f, cy + r * 0.15f)
                close()
            }
            drawPath(leaf, Red)
        }

        put("Australia") {
            // Blue field with the Union Jack in the canton (top-left quarter)…
            drawRect(Color(0xFF012169))
            // The Union Jack fills the top-left half-width, half-height box, and its clip keeps
            // the strokes off the rest of the blue field.
            union(size.width / 2, size.height / 2)
            // …and the stars: one large plus four small ones.
            listOf(
                Offset(0.25f, 0.75f),
                Offset(0.75f, 0.25f),
                Offset(0.62f, 0.55f),
                Offset(0.88f, 0.48f),
                Offset(0.76f, 0.82f)
            ).forEach { p ->
                val r = size.height * (if (p.x == 0.25f) 0.09f else 0.05f)
                // The large star is chosen by exact float equality with 0.25f. This holds only
                // because the same literal is used, and any star moved to x 0.25 would also be
                // drawn large.
                drawCircle(White, radius = r, center = Offset(size.width * p.x, size.height * p.y))
            }
        }

        // Horizontal bands with emblems
        put("Singapore") {
            bands(listOf(Color(0xFFEF3340), White), vertical = false)
            // crescent on the canton
            drawCircle(White, radius = size.height * 0.17f, center = Offset(size.width * 0.2f, size.height * 0.25f))
            // The red disc, shifted right over the white one, leaves a white crescent, which shows
            // only because its colour matches the top band.
            drawCircle(Color(0xFFEF3340), radius = size.height * 0.15f, center = Offset(size.width * 0.25f, size.height * 0.25f))
        }

        put("India") {
            bands(listOf(Color(0xFFFF9933), White, Color(0xFF138808)), vertical = false)
            // A stroke is centred on the radius, so the ring extends half the stroke width inside
            // and outside it.
            drawCircle(Color(0xFF000080), radius = size.height * 0.12f, center = center, style = Stroke(width = size.height * 0.04f))
        }

        put("Costa Rica") {
            // The repeated red entry makes one red stripe twice the height of each blue or white
            // stripe.
            bands(
                listOf(Color(0xFF002B7F), White, Color(0xFFCE1126), Color(0xFFCE1126), White, Color(0xFF002B7F)),
                vertical = false
            )
        }

        put("Saint Kitts and Nevis") {
            // Field is green with red bottom-right triangle; yellow+black band.
            val green = Color(0xFF009E49)
            val red = Color(0xFFCE1126)
            val yellow = Color(0xFFFCD116)
            drawRect(green)
            val tri = Path().apply {
                moveTo(size.width, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close()
            }
            drawPath(tri, red)
            // The wider yellow band goes first and the black band over it, leaving yellow as two
            // edge strips.
            drawBand(0.62f * size.height, yellow)
            drawBand(0.42f * size.height, Color(0xFF000000))
            // two white stars
            listOf(0.38f to 0.64f, 0.62f to 0.36f).forEach { (x, y) ->
                drawCircle(White, radius = size.height * 0.07f, center = Offset(size.width * x, size.height * y))
            }
        }

        put("Japan") {
            drawRect(White)
            drawCircle(Color(0xFFBC002D), radius = size.height * 0.30f, center = center)
        }
    }

    // ---- shared geometry ----

    private fun DrawScope.bands(
        colors: List<Color>,
        vertical: Boolean = false
    ) {
        // Each band is half a pixel wider so it overlaps the next one; without this, antialiased
        // edges at fractional positions can leave a faint seam of background between bands. For
        // example, three vertical bands on width 300 start at 0, 100 and 200, each 100.5 wide.
        val n = colors.size.toFloat()
        colors.forEachIndexed { i, c ->
            if (vertical) {
                drawRect(
                    c,
                    topLeft = Offset(size.width * i / n, 0f),
                    size = Size(size.width / n + 0.5f, size.height)
                )
            } else {
                drawRect(
                    c,
                    topLeft = Offset(0f, size.height * i / n),
                    size = Size(size.width, size.height / n + 0.5f)
                )
            }
        }
    }

    /** Nordic-style cross: field, a cross through ~36% from the left, optional inner cross. */
    private fun DrawScope.nordic(field: Color, cross: Color, inner: Color? = null) {
        drawRect(field)
        drawCross(cross, size.height * 0.26f)
        // The inner cross shares the outer cross's centre lines, so it has to be drawn after it to
        // show inside it.
        if (inner != null) drawCross(inner, size.height * 0.12f)
    }

    private fun DrawScope.drawCross(color: Color, thickness: Float) {
        // For example, at width 300 the vertical arm is centred at x=108.
        val x = size.width * 0.36f // Nordic joint is off-centre, towards the hoist
        drawRect(color, Offset(x - thickness / 2, 0f), Size(thickness, size.height))
        drawRect(color, Offset(0f, size.height / 2 - thickness / 2), Size(size.width, thickness))
    }

    /** The Union Jack in a w×h area anchored at the origin (also used for the Australian canton). */
    private fun DrawScope.union(w: Float = size.width, h: Float = size.height) {
        drawRect(Color(0xFF012169), size = Size(w, h))
        // Clip to the area so the wide strokes stay inside the w×h box.
        clipRect(0f, 0f, w, h) {
            // With h=100, the strokes are: white saltire 20, red saltire about 6.7, white cross 34
            // and red cross 20. The red cross is centred because its offset is half its width.
            val x = h * 0.2f
            // white saltire
            drawLine(White, Offset(0f, 0f), Offset(w, h), x)
            // Each red part is drawn after its white part so the white shows as a border, and the
            // crosses come after the saltires so they cover the centre.
            drawLine(White, Offset(w, 0f), Offset(0f, h), x)
            // red saltire
            drawLine(Red, Offset(0f, 0f), Offset(w, h), x / 3)
            drawLine(Red, Offset(w, 0f), Offset(0f, h), x / 3)
            // white cross
            drawRect(White, topLeft = Offset(w / 2 - h * 0.17f, 0f), size = Size(h * 0.34f, h))
            drawRect(White, topLeft = Offset(0f, h / 2 - h * 0.17f), size = Size(w, h * 0.34f))
            // red cross
            drawRect(Red, topLeft = Offset(w / 2 - h * 0.1f, 0f), size = Size(x, h))
            drawRect(Red, topLeft = Offset(0f, h / 2 - h * 0.1f), size = Size(w, x))
        }
    }

    private fun DrawScope.drawBand(y: Float, color: Color) {
        // The parameter is the stroke width, not a position. The line runs corner to corner, from
        // bottom-left to top-right.
        drawLine(color, Offset(0f, size.height), Offset(size.width, 0f), strokeWidth = y)
    }
}
