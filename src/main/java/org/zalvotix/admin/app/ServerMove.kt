package org.zalvotix.admin.app

/** A size in bytes as words, in decimal units. */
fun bytesWords(b: Long): String = when {
    b >= 1_000_000_000 -> {
        // 1_500_000_000 gives "1.5 GB"; 12_300_000_000 gives "12 GB".
        val g = b / 1e9
        (if (g >= 10) "${g.toLong()}" else "%.1f".format(g)) + " GB"
    }
    b >= 1_000_000 -> "${b / 1_000_000} MB"
    else -> "${b / 1_000} kB"
}
