package org.zalvotix.admin.app

class StandbyInfo(
    val key: String,
    val host: String,
    val hostName: String,
    val app: String,
    val order: Int,
    /** Null when there is no copy row for it. */
    val row: VcCopyRow?,
) {
    val appLabel: String get() = Standbys.appLabel(app)
    enum class Mark { GREEN, AMBER, RED }

    /** One row's meaning in one glyph: failing, refused or version-skewed
     *  copies are red; no row, a stale or a late one is amber; the rest green. */
    val mark: Mark get() = when {
        // No copy row yet is a warning, not a failure.
        row == null -> Mark.AMBER
        // This is checked before stale and late, so a row that is failing and late shows red.
        row.state == "failing" || row.state == "older-refused" || row.state == "version-skew" -> Mark.RED
        row.state == "stale" || row.late -> Mark.AMBER
        else -> Mark.GREEN
    }

    /** True only when there is a row and it says ok. */
    val ok: Boolean get() = row?.ok == true
}
