/*
 * Supplies topic illustrations as line-art ImageVectors tinted from the current palette's accent
 * and artSecond colours. Every public property getter calls scene, which builds a cache key from
 * the scene name and both colour values and builds the vector only on a cache miss. Building runs
 * the property's lambda against a Scene, whose p calls each append one path to a shared
 * ImageVector.Builder, in draw order, before build() freezes it. All coordinates are viewport
 * units on a 320×180 canvas.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Per-topic vector illustrations, drawn as thin lines with flat tints in the active palette's
 * accent and second colours. Each scene is built on a 320×180 viewport from ImageVector path data.
 * Scenes are cached by name + accent + artSecond, so one is rebuilt only when the palette changes.
 */
object TopicArt {

    /** Builds one illustration from a palette-aware [Scene], memoised per palette. */
    internal fun scene(name: String, draw: Scene.() -> Unit): ImageVector {
        // The palette is read before the cache lookup, so a palette change yields a new key
        // instead of returning a vector tinted in the old colours.
        val p = Look.palette
        // Color.value is the packed colour, so two palettes differing only in artSecond still get
        // separate entries: "home|<accent>|<second>".
        val key = "$name|${p.accent.value}|${p.artSecond.value}"
        return cache.getOrPut(key) {
            // The default size of 320×180 dp matches the 320×180 viewport, so one path unit is one
            // dp at intrinsic size. also(draw) runs the scene's p calls before build(), and the
            // lambda only ever sees this fresh builder.
            Scene(ImageVector.Builder(name, 320.dp, 180.dp, 320f, 180f), p.accent, p.artSecond).also(draw).b.build()
        }
    }

    /**
     * Keyed by name plus colours; a vector is stored the first time each name meets a new palette
     * and is reused for every later read of that property under the same palette.
     */
    private val cache = HashMap<String, ImageVector>()

    /** A small DSL over [ImageVector.Builder]: [p] adds a path with a [fillAlpha], a [strokeAlpha],
     *  a stroke [width] and [flags] (bit 1 takes the second colour for the fill, bit 2 for the
     *  stroke). [rot] wraps content in a rotated group. */
    internal class Scene(val b: ImageVector.Builder, val accent: Color, val second: Color) {
        // The fill brush is null whenever fillAlpha is 0, so open strokes such as "M158 110h20"
        // never get a closing fill. The stroke always gets a brush. flags picks colours bitwise:
        // flags = 3 draws both fill and stroke in second, and flags = 2 keeps an accent fill with
        // a second-colour stroke.
        fun p(d: String, fillAlpha: Float, strokeAlpha: Float, width: Float, flags: Int = 0) {
            b.addPath(
                pathData = addPathNodes(d),
                fill = if (fillAlpha > 0f) SolidColor(if (flags and 1 != 0) second else accent) else null,
                fillAlpha = fillAlpha,
                stroke = SolidColor(if (flags and 2 != 0) second else accent),
                strokeAlpha = strokeAlpha,
                strokeLineWidth = width,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        // addGroup opens the rotated group and clearGroup closes it, so only the paths body adds
        // via p on this same Scene are rotated. Paths added after rot returns are back at the
        // outer level. The pivot is in viewport units, so rot(45f, 160f, 90f) turns content about
        // the canvas centre.
        fun rot(deg: Float, cx: Float, cy: Float, body: () -> Unit) {
            b.addGroup(rotate = deg, pivotX = cx, pivotY = cy); body(); b.clearGroup()
        }
    }

    // ── per-section scenes ─────────────────────────────────────────────────────

    /** Home — a small device linked by a curve to a larger panel. */
    val home: ImageVector get() = scene("home") {
        // The rounded rectangles here start on the top edge just past the left corner. "M140
        // 86h42…" runs to 182, its corner arc reaches x 190, and the left edge ends at 132, giving
        // a box of 132..190 × 86..134.
        p("M140 86h42a8 8 0 0 1 8 8v32a8 8 0 0 1 -8 8h-42a8 8 0 0 1 -8 -8v-32a8 8 0 0 1 8 -8z",
            fillAlpha = 0.14f, strokeAlpha = 0.6f, width = 2f)
        // Two half-circle arcs make a full dot: starting at 143 and moving 6 right gives centre
        // (146,110) with radius 3. Every small circle in these scenes uses this pattern.
        p("M143 110a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.8f, 1f, 2f)
        p("M158 110h20", 0f, 0.5f, 2f)
        p("M246 38h46a10 10 0 0 1 10 10v76a10 10 0 0 1 -10 10h-46a10 10 0 0 1 -10 -10v-76a10 10 0 0 1 10 -10z",
            fillAlpha = 0.2f, strokeAlpha = 1f, width = 2f)
        p("M248 60h42M248 80h42M248 100h42", 0f, 0.6f, 2f)
        p("M287 116a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        // The cubic runs from the device's right edge (190,110) to the panel's left edge (236,62).
        // At t = 0.5 it passes x = (190+3·214+3·214+236)/8 ≈ 213.75 and y = 86, which is where the
        // dot below is centred.
        p("M190 110c24 0 24-48 46-48", 0f, 1f, 2f)
        p("M209 86a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z", 0.7f, 1f, 2f)
    }

    /** Servers — rack units with status lights. */
    val server: ImageVector get() = scene("server") {
        // Three slots sit inside this frame. The middle one is wider, spanning 150..298 against
        // 148..282, so its light moves out to centre 286.
        p("M148 26h146a12 12 0 0 1 12 12v104a12 12 0 0 1 -12 12h-146a12 12 0 0 1 -12 -12v-104a12 12 0 0 1 12 -12z",
            fillAlpha = 0.08f, strokeAlpha = 0.5f, width = 2f)
        // unit 1
        p("M154 40h122a6 6 0 0 1 6 6v16a6 6 0 0 1 -6 6h-122a6 6 0 0 1 -6 -6v-16a6 6 0 0 1 6 -6z",
            fillAlpha = 0.14f, strokeAlpha = 1f, width = 2f)
        p("M267 54a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M160 54h40", 0f, 0.5f, 2f)
        // unit 2 (stronger fill)
        p("M156 78h136a6 6 0 0 1 6 6v16a6 6 0 0 1 -6 6h-136a6 6 0 0 1 -6 -6v-16a6 6 0 0 1 6 -6z",
            fillAlpha = 0.3f, strokeAlpha = 1f, width = 2f)
        p("M283 92a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M162 92h40", 0f, 0.5f, 2f)
        // unit 3
        p("M154 116h122a6 6 0 0 1 6 6v16a6 6 0 0 1 -6 6h-122a6 6 0 0 1 -6 -6v-16a6 6 0 0 1 6 -6z",
            fillAlpha = 0.14f, strokeAlpha = 1f, width = 2f)
        p("M267 130a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M160 130h40", 0f, 0.5f, 2f)
    }

    /** Health — a dial with twelve ticks and two hands. */
    val health: ImageVector get() = scene("health") {
        // The dial has centre (230,90) and radius 62, measured from 168 plus 62.
        p("M168 90a62 62 0 1 0 124 0a62 62 0 1 0 -124 0z", 0.07f, 0.5f, 2f)
        // The ticks run clockwise at 30° steps from 12 o'clock, between radius 52 and radius 58.
        // For example, (256,45) lies about 51.97 from the centre and (259,39.8) about 57.98 from
        // it.
        p("M230.0 38.0L230.0 32.0", 0f, 0.5f, 2f)
        p("M256.0 45.0L259.0 39.8", 0f, 0.5f, 2f)
        p("M275.0 64.0L280.2 61.0", 0f, 0.5f, 2f)
        p("M282.0 90.0L288.0 90.0", 0f, 0.5f, 2f)
        p("M275.0 116.0L280.2 119.0", 0f, 0.5f, 2f)
        p("M256.0 135.0L259.0 140.2", 0f, 0.5f, 2f)
        p("M230.0 142.0L230.0 148.0", 0f, 0.5f, 2f)
        p("M204.0 135.0L201.0 140.2", 0f, 0.5f, 2f)
        p("M185.0 116.0L179.8 119.0", 0f, 0.5f, 2f)
        p("M178.0 90.0L172.0 90.0", 0f, 0.5f, 2f)
        p("M185.0 64.0L179.8 61.0", 0f, 0.5f, 2f)
        p("M204.0 45.0L201.0 39.8", 0f, 0.5f, 2f)
        // Two hands drawn at width 3: one is 36 long pointing straight up, and the other runs to
        // (256,104).
        p("M230 90V54M230 90l26 14", 0f, 1f, 3f)
        p("M226 90a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z", 0.9f, 1f, 2f)
    }

    /** Keys — a key with bow, hole and toothed shaft. */
    val keys: ImageVector get() = scene("keys") {
        // The bow has centre (180,90) and radius 30. The hole is concentric with radius 10, and
        // with no fill it stays see-through.
        p("M150 90a30 30 0 1 0 60 0a30 30 0 1 0 -60 0z", fillAlpha = 0.14f, strokeAlpha = 1f, width = 2f)
        p("M170 90a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", fillAlpha = 0f, strokeAlpha = 0.6f, width = 2f)
        // The shaft starts at the bow's right edge (210) and runs 100 units. The teeth drop 22 at
        // x 284 and 16 at x 262.
        p("M210 90h100M284 90v22M262 90v16", 0f, 1f, 3f)
    }

    /** Network — a globe with a meridian and equator, and linked nodes. */
    val network: ImageVector get() = scene("network") {
        // The globe has centre (236,90) and radius 58. The meridian is an ellipse with rx 24 and
        // ry 58 on the same centre.
        p("M178 90a58 58 0 1 0 116 0a58 58 0 1 0 -116 0z", 0f, 0.3f, 2f)
        p("M212 90a24 58 0 1 0 48 0a24 58 0 1 0 -48 0z", 0f, 0.3f, 2f)
        p("M178 90h116", 0f, 0.3f, 2f)
        // After an M, bare coordinate pairs are implicit line-tos. The five segments join node
        // centres (150,44), (200,70), (258,56), (214,128) and (280,118), which match the circles
        // drawn after them.
        p("M150 44 200 70M200 70 258 56M200 70 214 128M214 128 280 118M258 56 280 118", 0f, 0.6f, 2f)
        p("M142 44a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M190 70a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.6f, 1f, 2f)
        p("M250 56a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M206 128a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M270 118a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.5f, 1f, 2f)
    }

    /** Bell — a bell with radiating waves. */
    val bell: ImageVector get() = scene("bell") {
        // The bell body is symmetric about x 232, where the top loop sits.
        p("M232 30c-24 0-38 18-38 42v26l-12 22h100l-12-22V72c0-24-14-42-38-42Z", fillAlpha = 0.16f, strokeAlpha = 1f, width = 2f)
        p("M218 132a14 14 0 0 0 28 0", 0f, 0.7f, 2f)
        p("M228 30a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z", 0.6f, 1f, 2f)
        // The wave pairs mirror about x 232: the inner pair sits at ±62 with alpha 0.4, and the
        // outer pair at ±80 fades to 0.25. The arc sweep flags are swapped so that both sides bow
        // outward.
        p("M170 50a70 70 0 0 0-12 40M294 50a70 70 0 0 1 12 40", 0f, 0.4f, 2f)
        p("M152 38a96 96 0 0 0-16 52M312 38a96 96 0 0 1 16 52", 0f, 0.25f, 2f)
    }

    /** Doc — a document with folded corner and ruled lines. */
    val doc: ImageVector get() = scene("doc") {
        p("M172 24h78l36 36v96a8 8 0 0 1-8 8H172a8 8 0 0 1-8-8V32a8 8 0 0 1 8-8z", fillAlpha = 0.1f, strokeAlpha = 0.6f, width = 2f)
        // The fold turns at (250,24) and ends at (286,60), which are the same corners the outline
        // cuts.
        p("M250 24v36h36", 0f, 0.7f, 2f)
        p("M184 84h92M184 106h92M184 128h58", 0f, 0.5f, 2f)
    }

    /** People — three figures, the middle one forward. */
    val people: ImageVector get() = scene("people") {
        // The middle head has centre (232,62) and radius 20, and its shoulder arc spans 196..268
        // with radius 36, so it is drawn larger and with a stronger fill than the side figures.
        p("M212 62a20 20 0 1 0 40 0a20 20 0 1 0 -40 0z", fillAlpha = 0.3f, strokeAlpha = 1f, width = 2f)
        p("M196 140a36 36 0 0 1 72 0", fillAlpha = 0.14f, strokeAlpha = 1f, width = 2f)
        p("M156 78a14 14 0 1 0 28 0a14 14 0 1 0 -28 0z", fillAlpha = 0.15f, strokeAlpha = 0.6f, width = 2f)
        // The side bodies are partial arcs that stop at (184,118) and (280,118), short of the
        // middle figure's shoulders. The right one mirrors the left out to x 320, the canvas edge.
        p("M144 140a26 26 0 0 1 40-22", fillAlpha = 0f, strokeAlpha = 0.6f, width = 2f)
        p("M280 78a14 14 0 1 0 28 0a14 14 0 1 0 -28 0z", fillAlpha = 0.15f, strokeAlpha = 0.6f, width = 2f)
        p("M320 140a26 26 0 0 0-40-22", fillAlpha = 0f, strokeAlpha = 0.6f, width = 2f)
    }

    /** Backups — stacked drives beside a clock. */
    val backup: ImageVector get() = scene("backup") {
        // The three drive bars are the same shape stepped 38 down. Their fill rises from 0.12 to
        // 0.18 to 0.26, and the stroke reaches full strength only on the bottom bar.
        p("M138 34h104a8 8 0 0 1 8 8v12a8 8 0 0 1 -8 8h-104a8 8 0 0 1 -8 -8v-12a8 8 0 0 1 8 -8z", fillAlpha = 0.12f, strokeAlpha = 0.5f, width = 2f)
        p("M138 72h104a8 8 0 0 1 8 8v12a8 8 0 0 1 -8 8h-104a8 8 0 0 1 -8 -8v-12a8 8 0 0 1 8 -8z", fillAlpha = 0.18f, strokeAlpha = 0.6f, width = 2f)
        p("M138 110h104a8 8 0 0 1 8 8v12a8 8 0 0 1 -8 8h-104a8 8 0 0 1 -8 -8v-12a8 8 0 0 1 8 -8z", fillAlpha = 0.26f, strokeAlpha = 1f, width = 2f)
        p("M229 48a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.8f, 1f, 2f)
        p("M229 86a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.8f, 1f, 2f)
        p("M229 124a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.8f, 1f, 2f)
        p("M146 48h50M146 86h50M146 124h50", 0f, 0.5f, 2f)
        // The clock has centre (268,116) and radius 30. Its hands run up 18 and then out to
        // (280,124).
        p("M238 116a30 30 0 1 0 60 0a30 30 0 1 0 -60 0z", fillAlpha = 0.1f, strokeAlpha = 1f, width = 2f)
        p("M268 98v18l12 8", 0f, 1f, 3f)
        // The return arc ends at (293,104), and the hook after it draws a short arrowhead at
        // (296,100).
        p("M243 98a30 30 0 0 1 50 6M296 100v10h-10", 0f, 0.8f, 2f)
    }

    /** Settings — slider tracks, knobs off-centre. */
    val settings: ImageVector get() = scene("settings") {
        // The tracks span x 140..310 at y 42, 82 and 122. The knobs step 40 right per row, with
        // centres 190, 230 and 270.
        p("M140 42h170", 0f, 0.4f, 2f)
        p("M179 42a11 11 0 1 0 22 0a11 11 0 1 0 -22 0z", 0.35f, 1f, 2f)
        p("M140 82h170", 0f, 0.4f, 2f)
        p("M219 82a11 11 0 1 0 22 0a11 11 0 1 0 -22 0z", 0.35f, 1f, 2f)
        p("M140 122h170", 0f, 0.4f, 2f)
        p("M259 122a11 11 0 1 0 22 0a11 11 0 1 0 -22 0z", 0.35f, 1f, 2f)
    }

    /** Cloud — the same globe and linked nodes as [network]. */
    val cloud: ImageVector get() = scene("cloud") {
        p("M178 90a58 58 0 1 0 116 0a58 58 0 1 0 -116 0z", 0f, 0.3f, 2f)
        p("M212 90a24 58 0 1 0 48 0a24 58 0 1 0 -48 0z", 0f, 0.3f, 2f)
        p("M178 90h116", 0f, 0.3f, 2f)
        p("M150 44 200 70M200 70 258 56M200 70 214 128M214 128 280 118M258 56 280 118", 0f, 0.6f, 2f)
        p("M142 44a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M190 70a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.6f, 1f, 2f)
        p("M250 56a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M206 128a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M270 118a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.5f, 1f, 2f)
    }

    /** Plug — two end nodes joined by a rail with an arrow. */
    val plug: ImageVector get() = scene("plug") {
        // The end nodes are centred at 148 and 300, and the rails fill the gap between them, from
        // 160 to 288.
        p("M138 90a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", fillAlpha = 0.5f, strokeAlpha = 1f, width = 2f)
        p("M290 90a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", fillAlpha = 0.5f, strokeAlpha = 1f, width = 2f)
        p("M160 74h128M160 106h128", 0f, 0.6f, 2f)
        p("M180 74a16 16 0 0 1 0 32M220 74a16 16 0 0 1 0 32M260 74a16 16 0 0 1 0 32", 0f, 0.4f, 2f)
        // After the 30-unit shaft ends at (230,90), m-8-8 moves to (222,82). The following pairs
        // draw the head to the tip and back out to (222,98).
        p("M200 90h30m-8-8 8 8-8 8", 0f, 1f, 3f)
    }

    /** Vault — a closed padlock. */
    val vault: ImageVector get() = scene("vault") {
        p("M192 78h76a12 12 0 0 1 12 12v48a12 12 0 0 1 -12 12h-76a12 12 0 0 1 -12 -12v-48a12 12 0 0 1 12 -12z", fillAlpha = 0.16f, strokeAlpha = 1f, width = 2f)
        // The shackle is a half circle of radius 30 centred (230,60), with legs down to the body's
        // top at y 78.
        p("M200 78V60a30 30 0 0 1 60 0v18", 0f, 1f, 3f)
        p("M222 108a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.6f, 1f, 2f)
        p("M230 116v16", 0f, 1f, 3f)
    }

    /** Globe — four rows with status lights and labels, each tinted a little stronger. */
    val globe: ImageVector get() = scene("globe") {
        // The rows step 32 down. Fill rises by 0.05 per row, stroke alpha by 0.12, and label
        // length by 14, giving 50, 64, 78 and 92.
        p("M147 30h146a7 7 0 0 1 7 7v10a7 7 0 0 1 -7 7h-146a7 7 0 0 1 -7 -7v-10a7 7 0 0 1 7 -7z", fillAlpha = 0.08f, strokeAlpha = 0.35f, width = 2f)
        p("M153 42a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M170 42h50", 0f, 0.5f, 2f)
        p("M270 42h14", 0f, 0.7f, 2f)
        p("M147 62h146a7 7 0 0 1 7 7v10a7 7 0 0 1 -7 7h-146a7 7 0 0 1 -7 -7v-10a7 7 0 0 1 7 -7z", fillAlpha = 0.13f, strokeAlpha = 0.47f, width = 2f)
        p("M153 74a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M170 74h64", 0f, 0.5f, 2f)
        p("M270 74h14", 0f, 0.7f, 2f)
        p("M147 94h146a7 7 0 0 1 7 7v10a7 7 0 0 1 -7 7h-146a7 7 0 0 1 -7 -7v-10a7 7 0 0 1 7 -7z", fillAlpha = 0.18f, strokeAlpha = 0.59f, width = 2f)
        p("M153 106a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M170 106h78", 0f, 0.5f, 2f)
        p("M270 106h14", 0f, 0.7f, 2f)
        p("M147 126h146a7 7 0 0 1 7 7v10a7 7 0 0 1 -7 7h-146a7 7 0 0 1 -7 -7v-10a7 7 0 0 1 7 -7z", fillAlpha = 0.23f, strokeAlpha = 0.71f, width = 2f)
        p("M153 138a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M170 138h92", 0f, 0.5f, 2f)
        p("M270 138h14", 0f, 0.7f, 2f)
    }

    /** Phone — a handset with signal waves on both sides (distinct from the `network` globe). */
    val phone: ImageVector get() = scene("phone") {
        // Phone silhouette
        p("M210 16h48a14 14 0 0 1 14 14v120a14 14 0 0 1 -14 14h-48a14 14 0 0 1 -14 -14v-120a14 14 0 0 1 14 -14z", fillAlpha = 0.1f, strokeAlpha = 1f, width = 2f)
        // The body spans x 196..272 and is centred on 234. This short line sits near its top.
        p("M222 28h24", 0f, 0.6f, 2f)
        // Screen
        p("M213 44h42a7 7 0 0 1 7 7v16a7 7 0 0 1 -7 7h-42a7 7 0 0 1 -7 -7v-16a7 7 0 0 1 7 -7z", fillAlpha = 0.28f, strokeAlpha = 0.5f, width = 2f)
        p("M213 82h42a7 7 0 0 1 7 7v16a7 7 0 0 1 -7 7h-42a7 7 0 0 1 -7 -7v-16a7 7 0 0 1 7 -7z", fillAlpha = 0.16f, strokeAlpha = 0.4f, width = 2f)
        // Home button
        p("M228 140a6 6 0 1 0 12 0a6 6 0 1 0 -12 0z", fillAlpha = 0f, strokeAlpha = 0.6f, width = 2f)
        // Signal waves
        p("M290 70a30 30 0 0 1 0 40M302 56a50 50 0 0 1 0 68", fillAlpha = 0f, strokeAlpha = 0.5f, width = 2f)
        // The waves mirror about x 234 at ±56 and ±68, and swapped sweep flags make each side bow
        // away from the handset.
        p("M178 70a30 30 0 0 0 0 40M166 56a50 50 0 0 0 0 68", fillAlpha = 0f, strokeAlpha = 0.5f, width = 2f)
    }

    /** Invite — a QR code. */
    val invite: ImageVector get() = scene("invite") {
        // The three finder squares span 52 units, with 38 for the h36 edge plus two corners of 8.
        // Each one holds a 24-unit inner square offset 14 in from the outer left edge.
        p("M158 30h36a8 8 0 0 1 8 8v36a8 8 0 0 1 -8 8h-36a8 8 0 0 1 -8 -8v-36a8 8 0 0 1 8 -8z",
            fillAlpha = 0.12f, strokeAlpha = 1f, width = 2f)
        p("M168 44h16a4 4 0 0 1 4 4v16a4 4 0 0 1 -4 4h-16a4 4 0 0 1 -4 -4v-16a4 4 0 0 1 4 -4z",
            fillAlpha = 0.5f, strokeAlpha = 1f, width = 2f)
        p("M246 30h36a8 8 0 0 1 8 8v36a8 8 0 0 1 -8 8h-36a8 8 0 0 1 -8 -8v-36a8 8 0 0 1 8 -8z",
            fillAlpha = 0.12f, strokeAlpha = 1f, width = 2f)
        p("M256 44h16a4 4 0 0 1 4 4v16a4 4 0 0 1 -4 4h-16a4 4 0 0 1 -4 -4v-16a4 4 0 0 1 4 -4z",
            fillAlpha = 0.5f, strokeAlpha = 1f, width = 2f)
        p("M158 118h36a8 8 0 0 1 8 8v36a8 8 0 0 1 -8 8h-36a8 8 0 0 1 -8 -8v-36a8 8 0 0 1 8 -8z",
            fillAlpha = 0.12f, strokeAlpha = 1f, width = 2f)
        p("M168 132h16a4 4 0 0 1 4 4v16a4 4 0 0 1 -4 4h-16a4 4 0 0 1 -4 -4v-16a4 4 0 0 1 4 -4z",
            fillAlpha = 0.5f, strokeAlpha = 1f, width = 2f)
        // QR modules
        p("M241 118h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", fillAlpha = 0.4f, strokeAlpha = 1f, width = 2f)
        // Each module is 14 wide and the modules step 24 across; the one drawn after this pair
        // sits at the far right.
        p("M265 118h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", fillAlpha = 0.4f, strokeAlpha = 1f, width = 2f)
        p("M289 118h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", fillAlpha = 0.4f, strokeAlpha = 1f, width = 2f)
        p("M241 142h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", fillAlpha = 0.4f, strokeAlpha = 1f, width = 2f)
        p("M277 142h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", fillAlpha = 0.4f, strokeAlpha = 1f, width = 2f)
        p("M289 130h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", fillAlpha = 0.4f, strokeAlpha = 1f, width = 2f)
    }

    /** Add — layered slabs. */
    val add: ImageVector get() = scene("add") {
        // The top slab is a diamond with vertices at 230 and 304 on x and 36 and 96 on y. Each
        // chevron below drops by 24 and fades, from 0.7 to 0.45.
        p("M230 36 304 66l-74 30-74-30z", fillAlpha = 0.22f, strokeAlpha = 1f, width = 2f)
        p("m156 90 74 30 74-30", fillAlpha = 0f, strokeAlpha = 0.7f, width = 2f)
        p("m156 114 74 30 74-30", fillAlpha = 0f, strokeAlpha = 0.45f, width = 2f)
    }

    /** Shield — a shield with a check. */
    val shield: ImageVector get() = scene("shield") {
        // The outer and inner outlines share the apex x 232. The check is the only width-4 stroke,
        // so it reads strongest.
        p("M232 14 288 34v44c0 36-24 62-56 76-32-14-56-40-56-76V34z", fillAlpha = 0.06f, strokeAlpha = 0.35f, width = 2f)
        p("M232 38 266 50v28c0 22-14 38-34 48-20-10-34-26-34-48V50z", fillAlpha = 0.14f, strokeAlpha = 0.6f, width = 2f)
        p("m215 82 12 12 24-26", fillAlpha = 0f, strokeAlpha = 1f, width = 4f)
    }

    /** Apps — a 4×5 grid of app tiles, three of them highlighted. */
    val apps: ImageVector get() = scene("apps") {
        // The grid has four rows of five columns, with one tile per cell.
        for (r in 0 until 4) for (c in 0 until 5) {
            // Each tile spans x-7..x+19, which is 26 wide, leaving 8 between tiles. For example, r
            // = 3, c = 4 gives x 271 and y 126, so the last tile reaches 290..152.
            val x = 135 + c * 34; val y = 24 + r * 34
            // Only these three cells get the stronger 0.55 fill and 0.9 stroke. For example, r =
            // 2, c = 0 is the tile at x 135, y 92.
            val accented = (r == 0 && c == 3) || (r == 2 && c == 0) || (r == 3 && c == 2)
            p("M${x} ${y}h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z",
                fillAlpha = if (accented) 0.55f else 0.1f, strokeAlpha = if (accented) 0.9f else 0.35f, width = 2f)
        }
    }

    /** Start — a rising step rail with a spark at the top. */
    val start: ImageVector get() = scene("start") {
        // The rail climbs 30 units every 70 across. Each block below sits on one step, so the
        // first spans 20..90 × 120..150.
        p("M20 150h70v-30h70v-30h70v-30h50", 0f, 0.5f, 2f)
        p("M26 120h58a6 6 0 0 1 6 6v18a6 6 0 0 1 -6 6h-58a6 6 0 0 1 -6 -6v-18a6 6 0 0 1 6 -6z",
            fillAlpha = 0.14f, strokeAlpha = 1f, width = 2f)
        p("M96 90h58a6 6 0 0 1 6 6v18a6 6 0 0 1 -6 6h-58a6 6 0 0 1 -6 -6v-18a6 6 0 0 1 6 -6z",
            fillAlpha = 0.2f, strokeAlpha = 1f, width = 2f)
        p("M166 60h58a6 6 0 0 1 6 6v18a6 6 0 0 1 -6 6h-58a6 6 0 0 1 -6 -6v-18a6 6 0 0 1 6 -6z",
            fillAlpha = 0.28f, strokeAlpha = 1f, width = 2f)
        // The spark has centre (268,44) and radius 7. Its four rays start 5 units clear of the
        // circle.
        p("M261 44a7 7 0 1 0 14 0a7 7 0 1 0 -14 0z", 0.5f, 1f, 2f)
        p("M268 22v10M268 56v10M246 44h10M280 44h10", 0f, 0.7f, 2f)
    }
}
