package org.zalvotix.admin.app

import java.util.Locale
import org.zalvotix.admin.health.HealthDoc
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.status.Fmt

/**
 * The one-line summary of a family's backups: how often they run and
 * how the last one went.
 *
 * @property schedule How often, as the words the appliance spoke,
 *   or null when nobody said, never invented.
 * @property state The one thing that decides how the family reads
 *   it, chiefly whether a backup has ever reached it.
 * @property newestMs When the newest backup arrived, or null when
 *   none has ever.
 * @property now The present instant of this check, or null when unknown.
 */
class BackupLine(
    val schedule: String?,
    val state: State,
    val newestMs: Long? = null,
    val now: Long? = null,
) {
    /**
     * The states a chosen server can be in.
     */
    enum class State {
        /** It has sent at least one backup. */
        OK,

        /** Its last one did not verify. */
        FAILED,

        /** Nothing has reached it though it is chosen. */
        NONE_YET,
    }

    /** The part of the line that always speaks. */
    val tail: String
        get() = when (state) {
            State.FAILED -> "last one failed"
            // Without both instants it falls back to a plain OK rather than an age.
            State.OK ->
                if (newestMs != null && now != null) "last one ${Fmt.ago(newestMs, now)}"
                else "last one OK"
            State.NONE_YET -> "no backup yet"
        }

    /** The whole line, its first letter uppercased. */
    val text: String
        get() = listOfNotNull(schedule, tail)
            .joinToString(" · ")
            .replaceFirstChar { it.uppercase() }

    /** Whether the last backup did not verify. */
    val failed: Boolean get() = state == State.FAILED

    companion object {
        /** Builds the line from the backups that are not switched off, or null when there are none. */
        fun of(d: HealthDoc?, now: Long? = null): BackupLine? {
            // A basic report, or one without backups, gets no line at all.
            if (d == null || d.basic || !d.backupsAvailable) return null
            // Only the exact word "off" drops a backup, so one with no schedule still counts as
            // chosen.
            val chosen = d.backups.filter { it.schedule != "off" }
            if (chosen.isEmpty()) return null
            // The schedules may differ, so the line states the most common one.
            val schedule = chosen
                .mapNotNull { it.schedule?.trim()?.ifEmpty { null } }
                .groupingBy { it }
                .eachCount()
                .maxByOrNull { it.value }
                ?.key
                ?.replaceFirstChar { it.uppercase() }
            val state = when {
                // One failed verification marks the whole line failed, even when the other backups
                // are fine.
                chosen.any { it.verify == "failed" } -> State.FAILED
                // A newest time that is missing or does not parse counts as no backup.
                chosen.any { Iso.parse(it.newest) != null } -> State.OK
                else -> State.NONE_YET
            }
            // Taken across all chosen backups even when the state is FAILED, where the tail
            // ignores it.
            val newest = chosen.mapNotNull { Iso.parse(it.newest) }.maxOrNull()
            return BackupLine(schedule, state, newest, now)
        }
    }
}
