package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The brand theme: optional primary / accent / background colours laid over a
 * [Palette]. The brand colours are adjusted against the actual surfaces so text
 * stays readable. With no theme it is a pass-through.
 */
internal class BrandTheme private constructor(
    val primary: Color?,
    val accent: Color?,
    val background: Color?,
) {
    val isEmpty: Boolean get() = primary == null && accent == null && background == null

    /** Return [p] with the brand applied. Identity when the brand is empty. */
    fun over(p: Palette): Palette {
        if (isEmpty) return p

        // Primary → the gradient stops. Darkened until white reads on it, and the
        // second stop keeps the same hue family.
        var f = p.primaryFrom
        var t = p.primaryTo
        primary?.let { pr ->
            val h = Palette.hueOf(pr); val s = SaturationOf(pr); var l = LightnessOf(pr)
            f = pr
            // Stops once white reaches 4.5:1 contrast or lightness falls to 0.10, in 0.02 steps.
            // An already readable primary is kept exactly as given.
            while (Palette.contrast(Color.White, f) < 4.5f && l > 0.10f) { l -= 0.02f; f = Palette.hsl(h, s, l) }
            // Built from the final darkened lightness, so l = 0.50 gives 0.43, floored at 0.08.
            // The hue is shifted 14°.
            t = Palette.hsl(h + 14f, s * 0.97f, max(0.08f, l - 0.07f))
        }

        // Accent → made readable on the top card, with a hue-shifted second
        // colour. The portal colours are cleared so they re-derive from it.
        var ad = p.accent; var ab = p.second
        var pa = p.portalA; var pb = p.portalB; var pbg0 = p.portalBg0; var pbg1 = p.portalBg1
        accent?.let { ac ->
            ad = readableOn(ac, p.card3, p.light)
            // Fixed saturation and lightness, so only the accent's hue carries over. Lightness is
            // 0.40 on light palettes and 0.72 on dark ones.
            ab = Palette.hsl(Palette.hueOf(ad) + 55f, 0.80f, if (p.light) 0.40f else 0.72f)
            // Left null here so the portal colours re-derive from the new accent.
            pa = null; pb = null; pbg0 = null; pbg1 = null
        }

        // Background → tints the dark surfaces and cards; light palettes are left alone.
        var b1 = p.bg1; var b2 = p.bg2; var b3 = p.bg3
        var c1 = p.card1; var c2 = p.card2; var c3 = p.card3
        background?.let {
            // Light palettes keep their own surfaces and cards.
            if (!p.light) {
                // Blend weights fall from bg3 to bg1 and from card3 to card1.
                b3 = Palette.mix(p.bg3, it, 0.85f); b2 = Palette.mix(p.bg2, it, 0.60f); b1 = Palette.mix(p.bg1, it, 0.45f)
                c3 = Palette.mix(p.card3, it, 0.60f); c2 = Palette.mix(p.card2, it, 0.45f); c1 = Palette.mix(p.card1, it, 0.30f)
            }
        }

        return Palette(
            p.id, p.name,
            ad, ab, f, t,
            c1, c2, c3, b1, b2, b3, p.blob1, p.blob2, p.blob3, if (accent != null) ab else p.artSecond,
            p.group, p.savedName, p.light, p.ink, p.muted, p.faint, p.strong,
            p.green, p.amber, p.red, p.violet, p.violetText, p.redText,
            p.okFrom, p.okTo, p.dangerFrom, p.dangerTo, pa, pb, p.portalMode, pbg0, pbg1,
        )
    }

    private fun LightnessOf(c: Color): Float {
        val mx = max(c.red, max(c.green, c.blue)); val mn = min(c.red, min(c.green, c.blue))
        return (mx + mn) / 2f
    }
    private fun SaturationOf(c: Color): Float {
        val mx = max(c.red, max(c.green, c.blue)); val mn = min(c.red, min(c.green, c.blue))
        if (mx == mn) return 0f
        val l = (mx + mn) / 2f; val d = mx - mn
        // The divisor is floored at 0.01 so lightness near 0 or 1 cannot divide by zero.
        return (d / (1f - abs(2f * l - 1f)).coerceAtLeast(0.01f)).coerceIn(0f, 1f)
    }
    private fun readableOn(c0: Color, bg: Color, light: Boolean): Color {
        val h = Palette.hueOf(c0); var c = c0
        // Saturation is held to 0.30–0.95. Only lightness moves, so the hue is kept.
        var s = SaturationOf(c).coerceIn(0.30f, 0.95f); var l = LightnessOf(c)
        // At most 16 steps of 0.04. Once lightness hits 0.12 or 0.85 the last colour is returned,
        // even below 4.5.
        repeat(16) {
            if (Palette.contrast(c, bg) >= 4.5f) return c
            l = if (light) (l - 0.04f).coerceAtLeast(0.12f) else (l + 0.04f).coerceAtMost(0.85f)
            c = Palette.hsl(h, s, l)
        }
        return c
    }

    companion object {
        private var revision = 0

        /** The active brand for the running app. Setting it bumps [rev]. */
        var current: BrandTheme? = parse("")
            set(v) {
                field = v
                // Every assignment bumps this, even the same value. The initial value does not.
                revision++
            }

        /** Bumps on every theme change. */
        val rev: Int get() = revision

        /** Parse a JSON object of hex colours. Invalid keys are ignored, never
         *  thrown. Null when nothing usable is set. */
        fun parse(json: String): BrandTheme? {
            if (json.isBlank()) return null
            // Malformed or non-object JSON gives null instead of throwing.
            val o = runCatching { Json.parseToJsonElement(json) as JsonObject }.getOrNull() ?: return null
            fun col(key: String): Color? {
                val v = (o[key] as? JsonPrimitive)?.contentOrNull ?: return null
                // Only exactly six hex digits after '#' are accepted.
                return if (Regex("#[0-9a-fA-F]{6}").matches(v)) Palette.parseHex(v) else null
            }
            val t = BrandTheme(col("primary"), col("accent"), col("background"))
            // With no usable colour this returns null, so apply passes the palette through.
            return t.takeUnless { it.isEmpty }
        }

        /** Apply the active theme over [p] (pass-through when none). */
        fun apply(p: Palette): Palette = current?.over(p) ?: p
    }
}
