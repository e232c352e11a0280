package org.zalvotix.admin.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import java.util.Locale
import kotlin.math.pow
import org.zalvotix.admin.model.ServerTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OpenOverlays
import org.zalvotix.admin.model.Server

/**
 * The brushes are built once from the constructor values. The surface roles are getters and are
 * recomputed on every access.
 */
class Palette(
    val id: String,
    val name: String,
    val accent: Color,
    val second: Color,
    val primaryFrom: Color,
    val primaryTo: Color,
    val card1: Color,
    val card2: Color,
    val card3: Color,
    val bg1: Color,
    val bg2: Color,
    val bg3: Color,
    val blob1: Color,
    val blob2: Color,
    val blob3: Color,
    /** Secondary colour for artwork; defaults to [second]. */
    val artSecond: Color = second,
    /** Theme group label, "Dark" by default. */
    val group: String = "Dark",
    /** Saved display name; empty by default. */
    val savedName: String = "",
    /** Light themes switch the surface roles below from white-over-dark to ink-over-paper. */
    val light: Boolean = false,
    /** Foreground inks: the text and icon colours. */
    val ink: Color = Color(0xFFE6EDF7),     // primary text
    val muted: Color = Color(0xFFC4CFE0),   // secondary text / captions
    val faint: Color = Color(0xFFB6C2D6),   // tertiary text / timestamps
    val strong: Color = Color.White,        // text sitting on a saturated fill (buttons, badges)
    // Status colours.
    /** success / verified / completed */
    val green: Color = Color(0xFF34D399),
    val amber: Color = Color(0xFFFBBF24),
    val red: Color = Color(0xFFF87171),
    val violet: Color = Color(0xFF8B5CF6),
    val violetText: Color = Color(0xFFCFC2FF),
    val redText: Color = Color(0xFFFCA5A5),
    val okFrom: Color = Color(0xFF19B37A),
    val okTo: Color = Color(0xFF0E7F6A),
    val dangerFrom: Color = Color(0xFFE5484D),
    val dangerTo: Color = Color(0xFF9B1C3A),

    /** Optional per-theme portal gradient ends. */
    val portalA: Color? = null,
    val portalB: Color? = null,
    /** Portal gradient mode; 0 by default. */
    val portalMode: Float = 0f,
    /** Optional per-theme portal-page background gradient (top / tint). */
    val portalBg0: Color? = null,
    val portalBg1: Color? = null
) {
    /** A three-stop diagonal gradient for cards. */
    val cardBrush = Brush.linearGradient(
        colors = listOf(card3, mix(card3, card2, .55f), mix(card2, card1, .75f)),
        start = Offset(0f, Float.POSITIVE_INFINITY), end = Offset(Float.POSITIVE_INFINITY, 0f)
    )

    /** Topic tiles: a diagonal gradient through the three card colours. */
    val topicBrush = Brush.linearGradient(
        colors = listOf(card3, card2, card1),
        start = Offset(0f, Float.POSITIVE_INFINITY), end = Offset(Float.POSITIVE_INFINITY, 0f)
    )

    /** Accent edge wash at varying alpha. */
    val edgeBrush = Brush.linearGradient(
        colors = listOf(accent.copy(alpha = .6f), accent.copy(alpha = .2f), accent.copy(alpha = .4f))
    )

    /** Diagonal gradient from [primaryFrom] to [primaryTo]. */
    val primaryBrush = Brush.linearGradient(
        colors = listOf(primaryFrom, primaryTo), start = Offset(0f, 0f), end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
    )

    // ── Surface roles ────────────────────────────────────────────────────────────
    // A light theme composites these as ink over paper instead of white over a dark ground.

    /** A mid surface for a raised sheet/popup body: a blend of card3 and card2. */
    val surface: Color get() = mix(card3, card2, .5f)

    /** The ink composited over a surface — white on dark, [ink] on light. */
    val wash: Color get() = if (light) ink else Color.White

    /** A faint fill that lifts a row/chip above whatever surface it sits on. */
    val inset: Color get() = wash.copy(alpha = if (light) .06f else .08f)

    /** Hairline that separates a stacked sheet/row. */
    val insetEdge: Color get() = wash.copy(alpha = if (light) .18f else .14f)

    /** A field fill (message row, composer); near-opaque white on light. */
    val field: Color get() = if (light) Color.White.copy(alpha = .78f) else Color.White.copy(alpha = .07f)

    val fieldEdge: Color get() = wash.copy(alpha = if (light) .32f else .20f)

    /** Resting border — a raised card / primary document edge. */
    val border: Color get() = wash.copy(alpha = if (light) .18f else .14f)

    /** Backdrop dim. */
    val dim: Color get() = if (light) ink.copy(alpha = .07f) else Color(0x33050816)

    /** The gold purpose-colour: #8A5A00 on light, #E8B84A on dark. */
    val gold: Color get() = Color(if (light) 0xFF8A5A00L else 0xFFE8B84AL)

    /** The private purpose-colour: #5B21B6 on light, #CDBFFF on dark. */
    val privateTint: Color get() = Color(if (light) 0xFF5B21B6L else 0xFFCDBFFFL)

    /** The colour of a mark/glyph sitting on a saturated fill: always white. */
    val onFill: Color get() = Color.White

    /** The accent at 15% alpha. */
    val accentSoft: Color get() = accent.copy(alpha = .15f)

    companion object {
        private fun rgba(r: Int, g: Int, b: Int, al: Float) = Color(r / 255f, g / 255f, b / 255f, al)
        // This forces full alpha, so every parsed colour is opaque.
        private fun opaque(hex: Long) = Color(0xFF000000 or hex)

        /** Linear blend between two opaque colours. */
        fun mix(x: Color, y: Color, t: Float) =
            Color(x.red + (y.red - x.red) * t, x.green + (y.green - x.green) * t, x.blue + (y.blue - x.blue) * t, 1f)

        /** Current default — the Ocean night theme. */
        val NIGHT: Palette get() = ThemeCatalog.OCEAN

        // Roles of the running look, for screens that ask the class rather than [Look.palette].
        /** Text on the page. */
        val foreground: Color get() = Look.palette.ink
        /** The well behind a check or a record. */
        val bgCheck: Color get() = Look.palette.inset
        /** A field's edge. */
        val input: Color get() = Look.palette.fieldEdge
        /** The fixed orange of [Lp.orange]. */
        val orange: Color get() = Lp.orange

        /** All available themes (see ThemeCatalog). */
        val presets: List<Palette> get() = ThemeCatalog.all

        /** The preset with this id, or null. */
        fun byId(id: String?): Palette? {
            // A null or blank id yields null. Locale.ROOT keeps the lowercasing the same in every
            // device locale.
            val key = id?.trim()?.lowercase(Locale.ROOT).orEmpty()
            if (key.isEmpty()) return null
            // Aliases are matched on the raw key before any prefix stripping. Otherwise
            // "night-ocean" → "ocean" and "ocean_toolbar" → "ocean".
            val resolved = when (key) {
                "glass", "night-glass" -> "ocean"   // aliases to Ocean
                "nebula" -> "violet"                // aliases to Violet
                else -> key.removePrefix("night-").substringBefore('_')                  // night-x / x_toolbar
            }
            return presets.find { it.id == resolved }
        }

        /**
         * [custom] (a "#RRGGBB" hex, when present) wins over the [preset] theme;
         * otherwise falls back to [NIGHT].
         */
        fun of(preset: String, custom: String?): Palette =
            parseHex(custom)?.let { derive(it) } ?: byId(preset) ?: NIGHT

        /** Parses "#RRGGBB" (the "#" optional) to a Color, or null if it isn't valid hex. */
        fun parseHex(s: String?): Color? {
            val h = s?.trim()?.removePrefix("#") ?: return null
            // Only six digits are accepted, so "#RGB" and eight-digit ARGB forms return null.
            if (h.length != 6) return null
            val v = h.toLongOrNull(16) ?: return null
            return opaque(v)
        }

        /** A colour's "#RRGGBB" form (no alpha). */
        fun hex(c: Color): String = "#" + listOf(c.red, c.green, c.blue)
            .joinToString("") { f -> (f * 255f + .5f).toInt().coerceIn(0, 255).toString(16).padStart(2, '0') }

        // ── Foreground contrast (perceptual) ─────────────────────────────────────
        fun lum(c: Color): Float {
            // This is the sRGB linearisation used by the WCAG relative-luminance formula.
            fun linear(f: Float): Float = if (f <= 0.03928f) f / 12.92f else ((f + 0.055f) / 1.055f).pow(2.4f)
            return 0.2126f * linear(c.red) + 0.7152f * linear(c.green) + 0.0722f * linear(c.blue)
        }
        // The result is symmetric in its arguments and runs from 1 to 21, e.g. white on black = (1
        // + 0.05) / (0 + 0.05) = 21.
        fun contrast(a: Color, b: Color): Float { val x = lum(a); val y = lum(b); return (maxOf(x, y) + 0.05f) / (minOf(x, y) + 0.05f) }

        /** Standard HSL → on‑screen Color. [h] in degrees (0–360), [s]/[l] in 0–1. */
        fun hsl(h: Float, s: Float, l: Float): Color {
            // The double modulo maps any hue into 0–360, e.g. -30 → 330, and 340 + 55 = 395 from
            // derive → 35.
            val hh = ((h % 360f) + 360f) % 360f
            val c = (1f - Math.abs(2f * l - 1f)) * s
            val x = c * (1f - Math.abs((hh / 60f) % 2f - 1f))
            val m = l - c / 2f
            val (r, g, b) = when {
                hh < 60f -> Triple(c, x, 0f); hh < 120f -> Triple(x, c, 0f); hh < 180f -> Triple(0f, c, x)
                hh < 240f -> Triple(0f, x, c); hh < 300f -> Triple(x, 0f, c); else -> Triple(c, 0f, x)
            }
            // Clamping keeps the channels valid when s or l is passed outside 0–1.
            return Color((r + m).coerceIn(0f, 1f), (g + m).coerceIn(0f, 1f), (b + m).coerceIn(0f, 1f), 1f)
        }

        /** Hue (degrees, 0–360) of a colour. */
        fun hueOf(c: Color): Float {
            val mx = maxOf(c.red, c.green, c.blue); val mn = minOf(c.red, c.green, c.blue); val d = mx - mn
            // Greys have no hue, so they report 0.
            if (d == 0f) return 0f
            val h = when (mx) {
                c.red -> ((c.green - c.blue) / d) % 6f; c.green -> (c.blue - c.red) / d + 2f; else -> (c.red - c.green) / d + 4f
            }
            return (h * 60f + 360f) % 360f
        }

        /**
         * A server's theme as a Palette. Prefers the preset matching [ServerTheme.id];
         * otherwise derives from the raw hex [ServerTheme.accent] via [derive].
         */
        fun forServer(t: ServerTheme?): Palette? {
            if (t == null) return null
            // A matching preset id takes priority over the server's accent.
            byId(t.id)?.let { return it }
            // An unparseable accent gives null here, not a fallback palette.
            val a = parseHex(t.accent) ?: return null
            // Lift lightness (up to 12 steps) until the accent reaches 4.5:1 against the
            // deepest background tint of its own hue.
            var cur = a
            repeat(12) {
                // return@repeat only skips the rest of this pass, but once the ratio reaches 4.5
                // cur stops changing, so every later pass also skips and the loop in effect ends.
                if (contrast(cur, hsl(hueOf(cur), 0.6f, 0.08f)) >= 4.5f) return@repeat
                val mx = maxOf(cur.red, cur.green, cur.blue); val mn = minOf(cur.red, cur.green, cur.blue)
                val l  = (mx + mn) / 2f
                // The 0.01 floor keeps the divisor above zero when lightness is at either extreme.
                val sat = if (mx == mn) 0f else (mx - mn) / maxOf(1f - kotlin.math.abs(2f * l - 1f), 0.01f)
                // Each pass raises lightness by 0.06, capped at 0.8, and clamps saturation to
                // 0.3–0.9. A grey has hue 0, so lifting a grey gives a red tint at saturation 0.3.
                cur = hsl(hueOf(cur), sat.coerceIn(0.3f, 0.9f), minOf(l + 0.06f, 0.8f))
            }
            // The derived palette carries the lifted colour as its accent, not the server's raw
            // hex.
            return derive(cur)
        }

        /**
         * Derive a complete palette from a single accent colour.
         * Surfaces are dark tints of the accent's hue; the primary gradient start is
         * darkened until white text on it reaches 4.5:1 (or lightness drops to 10%).
         */
        fun derive(accent: Color): Palette {
            val h = hueOf(accent)
            var a = hsl(h, 0.8f, 0.36f)          // gradient start for white text
            var l = 0.36f
            // Starting at 0.36, this takes at most about 13 steps of 0.02 before lightness reaches
            // 0.10. After that the gradient start may stay below 4.5:1.
            while (contrast(Color.White, a) < 4.5f && l > 0.10f) {
                l -= 0.02f; a = hsl(h, 0.8f, l)
            }
            val secondA = hsl((h + 55f), 0.8f, 0.72f) // brighter highlight shade
            // The 0.08 floor stops the gradient end going black when l has bottomed out near 0.10.
            val s2d     = hsl((h + 14f), 0.78f, maxOf(0.08f, l - 0.07f)) // primary gradient end — lightness lower bound
            // Every derived palette shares the id "custom".
            return Palette(
                id = "custom", name = "Your colour",
                accent = accent, second = secondA,
                primaryFrom = a, primaryTo = s2d,
                card1 = hsl(h, 0.5f, 0.24f), card2 = hsl(h, 0.55f, 0.15f), card3 = hsl(h, 0.6f, 0.08f),
                bg1 = hsl(h, 0.6f, 0.10f), bg2 = hsl(h, 0.55f, 0.16f), bg3 = hsl(h, 0.6f, 0.06f),
                blob1 = hsl(h, 0.7f, 0.34f).copy(alpha = .6f),
                blob2 = hsl(20f + h, 0.6f, 0.36f).copy(alpha = .9f),
                blob3 = hsl(h, 0.6f, 0.20f).copy(alpha = .8f)
            )
        }
    }
}

/**
 * The portal gradient for a palette. The palette's own portal stops and backgrounds are used
 * where it has them; otherwise they are derived from the accent hue. The user's prefs may
 * override the colours ("custom") and the blend mode.
 */
fun portalSpec(p: Palette, pr: PortalPrefs): PortalSpec {
    var a: Color
    var b: Color
    var mode: Float
    val bg0: Color
    val bg1: Color
    if (p.portalA != null) {
        a = p.portalA
        b = p.portalB ?: p.portalA
        mode = p.portalMode
        bg0 = p.portalBg0 ?: p.bg1
        bg1 = p.portalBg1 ?: p.bg2
    } else {
        val hue = Palette.hueOf(p.accent)
        a = p.accent
        // Second stop is the accent's hue turned 40°, e.g. 200 becomes 240.
        b = Palette.hsl(hue + 40f, 0.85f, 0.68f)
        bg0 = Palette.hsl(hue, 0.7f, 0.165f)
        bg1 = Palette.hsl(hue, 0.68f, 0.29f)
        mode = 1f
    }
    if (pr.colors == "custom") {
        Palette.parseHex(pr.color1)?.let { a = it }
        // without a second colour, pair the first with a brighter neighbouring hue
        b = Palette.parseHex(pr.color2) ?: Palette.hsl(Palette.hueOf(a) + 40f, 0.85f, 0.68f)
    }
    // Any other blend value keeps the mode chosen above.
    when (pr.blend) {
        "radial" -> mode = 1f
        "single" -> mode = 0f
        "drift" -> mode = 4f
    }
    return PortalSpec(a, b, mode, pr.speed, bg0, bg1)
}

/**
 * Per-server themes: wraps [content] in the palette derived from the server's paired theme.
 * Users choose whether server colours apply at all (Settings.serverColours); "app" keeps the
 * app's own look. With [page] set the palette is published as the page palette and released
 * when it leaves composition.
 */
@Composable
fun ServerLook(c: Controller, s: Server, page: Boolean = false, content: @Composable () -> Unit) {
    val theme = s.paired?.theme
    val themed = remember(theme) { Palette.forServer(theme) }
    val p = if (c.settings.serverColours == "app") null else themed
    // Assigned even when null, so choosing "app" clears an earlier page palette.
    if (page) Look.page = p
    if (p == null) {
        val prev = Look.scoped
        Look.scoped = null
        content()
        // A nested use restores the outer palette for siblings; a page leaves its own palette (or
        // none) in place.
        if (!page) Look.scoped = prev
        return
    }
    if (page) {
        DisposableEffect(p) { onDispose { Look.release(p) } }
    }
    val prev = Look.scoped
    Look.scoped = p
    content()
    if (!page) Look.scoped = prev
}

/** A [BoxWithConstraints] whose content keeps the palette scoped where it was declared. */
@Composable
fun LookBoxWithConstraints(
    modifier: Modifier = Modifier,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    // Captured here because the content lambda is composed later, during layout, after the caller
    // may already have restored Look.scoped.
    val sc = Look.scoped
    BoxWithConstraints(modifier) {
        val prev = Look.scoped
        Look.scoped = sc
        content()
        Look.scoped = prev
    }
}

/**
 * A [Dialog] whose content keeps the palette scoped where it was declared; counts as an open
 * overlay while shown.
 */
@Composable
fun LookDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    // Captured before Dialog, whose content is composed separately and would otherwise see
    // whatever Look.scoped holds at that time.
    val sc = Look.scoped
    // Runs once per entry into composition, so the count stays balanced across recompositions.
    DisposableEffect(Unit) {
        OpenOverlays.count++
        onDispose { OpenOverlays.count-- }
    }
    Dialog(onDismissRequest, properties) {
        val prev = Look.scoped
        Look.scoped = sc
        content()
        Look.scoped = prev
    }
}
