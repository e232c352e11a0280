package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Ring outlines: [N] seeded variants of a radius near 1 wobbled around the circle, either
 * as a closed ring or as an open half ring whose ends drop down.
 */
internal object RingShapes {
    const val N = 20
    /**
     * A tunnel gets 60 points. A portal gets 31, from 180° to 360° inclusive, plus its two dropped
     * ends.
     */
    private const val STEP = 6            // boundary points sampled every 6°

    private fun rnd(seed: Int): () -> Float {
        var s = seed * 2654435761L + 12345L
        // The mask keeps s in 0 until 2^31 even when the first product wraps, so values fall in
        // [0, 0.9999].
        return { s = (s * 1103515245L + 12345L) and 0x7fffffffL; (s % 10000L) / 10000f }
    }

    /**
     * The boundary as (x,y) pairs in ring-local coords (center = 0, radius near 1), so the
     * renderer can draw it directly via drawVertices.
     */
    fun points(k: Int, kind: RingKind): FloatArray {
        // Seeded by k, so variant k comes out the same on every call. Each rad call draws the next
        // value, so the shape also depends on call order.
        val r = rnd(k + 1)

        // polar radius wobble around 1 at angle deg
        fun rad(deg: Int): Float {
            val th = deg * PI.toFloat() / 180f
            val p1 = k.toFloat(); val p2 = k * 0.7f
            // The sines add at most ±3.6 and the noise ±0.6, so the radius stays within 1 ± 0.07.
            return (1.0f + (sin(3f * th + p1) * 2.2f + sin(5f * th + p2) * 1.4f + (r() - 0.5f) * 1.2f) / 60f)
        }

        val out = ArrayList<Float>()
        if (kind == RingKind.TUNNEL) {
            var d = 0
            while (d < 360) {
                val th = d * PI.toFloat() / 180f
                val rr = rad(d)
                out.add(cos(th) * rr); out.add(sin(th) * rr); d += STEP
            }
        } else {
            // half ring from 180° to 360°, with both ends dropped to y = 4
            out.add(-rad(180)); out.add(4f)
            var d = 180
            while (d <= 360) {
                val th = d * PI.toFloat() / 180f
                val rr = rad(d % 360)
                out.add(cos(th) * rr); out.add(sin(th) * rr); d += STEP
            }
            out.add(rad(0)); out.add(4f)
        }
        return out.toFloatArray()
    }

    fun ring(k: Int, kind: RingKind): Path {
        val h = points(k, kind)
        val p = Path()
        var i = 0
        while (i < h.size / 2) {
            if (i == 0) p.moveTo(h[0], h[1]) else p.lineTo(h[i * 2], h[i * 2 + 1])
            i++
        }
        if (kind == RingKind.TUNNEL) p.close()
        return p
    }
}
