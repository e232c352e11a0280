package org.zalvotix.admin.update

/** Dotted release numbers ("1.2.3", "v0.41.61") compared part by part; missing parts count as 0. */
object SelfVersion {
    private val FORM = Regex("^v?(\\d{1,9}(?:\\.\\d{1,9})*)$")

    private fun parts(v: String): List<Long>? =
        FORM.matchEntire(v.trim())?.groupValues?.get(1)?.split('.')?.map { it.toLong() }

    /** Negative, zero or positive as [a] is older, equal or newer than [b]; null when either is not a version. */
    fun compare(a: String, b: String): Int? {
        val x = parts(a) ?: return null
        val y = parts(b) ?: return null
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0L }.compareTo(y.getOrElse(i) { 0L })
            if (c != 0) return c
        }
        return 0
    }

    /** Whether [candidate] is strictly newer than [installed]; a version that can't be read is never newer. */
    fun isNewer(candidate: String, installed: String): Boolean = (compare(candidate, installed) ?: 0) > 0
}
