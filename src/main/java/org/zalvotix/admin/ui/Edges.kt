package org.zalvotix.admin.ui

/** Padding for the four edges. */
data class Edges(val top: Float, val right: Float, val bottom: Float, val left: Float) {
    companion object {
        /**
         * Same padding on every edge: all(8f) equals Edges(8f, 8f, 8f, 8f).
         */
        fun all(v: Float) = Edges(v, v, v, v)
    }
}
