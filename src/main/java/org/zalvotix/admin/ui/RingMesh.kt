package org.zalvotix.admin.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.VertexMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * One mesh for every ring in the sweep: each ring's flat core and faded rim go into ONE
 * vertex set drawn with a single triangle `drawVertices` call. The rim's outer edge fades
 * to transparent, so the color gradient between vertices softens the edge.
 *
 * [begin] then one [ring] call per ring (drawn back-to-front), then [draw].
 */
internal class RingMesh(kind: RingKind) {
    private val pts = Array(RingShapes.N) { RingShapes.points(it, kind) }
    private val closed = kind == RingKind.TUNNEL
    // Vertex layout: per ring, per boundary point, four vertices (A outer-transparent,
    // B core edge, C opposite core edge, D outer-transparent). One shared index template.
    private val total = pts.sumOf { it.size / 2 }
    // Per-point screen coords of the current ring.
    private val sx = FloatArray(pts.maxOf { it.size / 2 })
    private val sy = FloatArray(sx.size)
    private val pos = ArrayList<Offset>(total * 4)
    private val cols = ArrayList<Color>(total * 4)
    val paint = Paint().apply { color = Color.White }
    private val indices: List<Int> = buildList {
        var i = 0
        for (h in pts) {
            val n = h.size / 2
            val segs = if (closed) n else n - 1  // open rings don't join the last point back to the first
            for (k in 0 until segs) {
                val a = i + k * 4
                val b = i + ((k + 1) % n) * 4
                // Three quads per segment join A-B, B-C and C-D of point k to the same pair at the
                // next point, which is 18 indices per segment.
                for (o in 0 until 3) {
                    add(a + o); add(a + o + 1); add(b + o)
                    add(a + o + 1); add(b + o + 1); add(b + o)
                }
            }
            i += n * 4
        }
    }

    /**
     * Each draw needs begin, then one ring call for every k from 0 to N-1 in that order. The index
     * template puts ring k's vertices right after those of rings 0..k-1, so a skipped or reordered
     * call misaligns it.
     */
    fun begin() {
        pos.clear()
        cols.clear()
    }

    /**
     * Append one ring. (cx, cy): center; (rx, ry): radii; [color]: core color;
     * [width]: stroke width in px. Invisible rings still add placeholder vertices so the
     * shared index template stays aligned.
     */
    fun ring(k: Int, cx: Float, cy: Float, rx: Float, ry: Float, color: Color, width: Float) {
        val h = pts[k]
        val n = h.size / 2
        // n*4 transparent vertices at the origin form zero-area triangles that keep later rings'
        // offsets right.
        if (color.alpha < 0.002f || width <= 0f) { repeat(n * 4) { pos.add(Offset.Zero); cols.add(Color.Transparent) }; return }
        // Point screen coords in one pass, then tangents from the (now flat) arrays.
        for (m in 0 until n) { sx[m] = cx + h[m * 2] * rx; sy[m] = cy + h[m * 2 + 1] * ry; }
        // The rim fades over 1 px past each core edge. Width 4 gives fw 1.5 and w0 2.5, so a 3 px
        // core and 5 px overall.
        val fw = max(width / 2f - 0.5f, 0f)
        val w0 = fw + 1f
        // Strokes under 1 px fade instead of thinning, so width 0.5 halves the alpha.
        val core = color.copy(alpha = color.alpha * min(1f, width))
        val rim = color.copy(alpha = 0f)
        for (m in 0 until n) {
            // Open rings use one-sided differences at their ends instead of wrapping around.
            val pm = if (closed) (m + n - 1) % n else (m - 1).coerceAtLeast(0)
            val pp = if (closed) (m + 1) % n else (m + 1).coerceAtMost(n - 1)
            var tx = sx[pp] - sx[pm]
            var ty = sy[pp] - sy[pm]
            val tl = sqrt(tx * tx + ty * ty)
            // If the neighbours coincide, the tangent stays near zero, so the four vertices
            // collapse onto the point instead of dividing by zero.
            if (tl > 1e-6f) { tx /= tl; ty /= tl }
            val nxx = -ty
            val nyy = tx
            // Outer vertex (feather rim outward), core edge, opposite core edge, outer vertex.
            pos.add(Offset(sx[m] - nxx * w0, sy[m] - nyy * w0)); cols.add(rim)
            pos.add(Offset(sx[m] - nxx * fw, sy[m] - nyy * fw)); cols.add(core)
            pos.add(Offset(sx[m] + nxx * fw, sy[m] + nyy * fw)); cols.add(core)
            pos.add(Offset(sx[m] + nxx * w0, sy[m] + nyy * w0)); cols.add(rim)
        }
    }

    fun draw(scope: DrawScope) {
        val vertices = Vertices(
            vertexMode = VertexMode.Triangles,
            positions = pos,
            textureCoordinates = pos,
            colors = cols,
            indices = indices,
        )
        scope.drawContext.canvas.drawVertices(vertices, BlendMode.Modulate, paint)
    }
}
