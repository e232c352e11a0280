package org.zalvotix.admin.health

/**
 * One app's backup state; [newest], [verify] and [schedule] may be absent.
 */
class HealthBackup(
    val app: String,
    val newest: String?,
    val verify: String?,
    val schedule: String?,
) {
    /** Epoch millis of [newest], null when there's been no backup at all or it didn't parse. */
    val newestMs: Long? get() = Iso.parse(newest)
}
