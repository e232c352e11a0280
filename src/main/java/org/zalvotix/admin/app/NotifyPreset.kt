package org.zalvotix.admin.app

import org.zalvotix.admin.status.AlertKind

/**
 * Ready-made choices of which alert kinds stay on. Picking one stands for exactly the mutes its
 * [off] lists; any other mute list reads as [CUSTOM].
 *
 *   - [PROBLEMS] leaves out good news, weekly summaries, tasks and renewals;
 *   - [NOW] keeps only the kinds that need the user to act.
 */
enum class NotifyPreset(val label: String, val line: String) {
    EVERYTHING("Everything", "Every alert, good news included"),
    PROBLEMS("Only problems", "Leaves out good news and summaries"),
    NOW("Only what needs me now", "Just what only you can fix"),
    CUSTOM("Custom", "Pick each kind yourself");

    /** Which kinds this preset keeps on, or null for [CUSTOM], which owns no preset shape. */
    fun on(): Set<AlertKind>? = when (this) {
        // This set is derived from every kind, so a newly added kind is on here automatically.
        EVERYTHING -> AlertKind.values().toSet()
        PROBLEMS -> AlertKind.values().toSet() -
            setOf(
                AlertKind.BACK_ONLINE,
                AlertKind.WEEKLY,
                AlertKind.TASK,
                AlertKind.RENEWAL,
            )
        // This set is listed by hand, so a newly added kind stays off in NOW until it is listed
        // here.
        NOW -> setOf(
            AlertKind.OFFLINE,
            AlertKind.WAITING_UNLOCK,
            AlertKind.DISK_FULL,
            AlertKind.KEY_LOCKED,
            AlertKind.SERVICE_DOWN,
            AlertKind.SECURITY_NEW,
        )
        CUSTOM -> null
    }

    /** The stored mutes this preset implies, in one stable order, or null for [CUSTOM]. */
    fun off(): List<String>? = on()?.let { keep ->
        AlertKind.values().filterNot { it in keep }.map { it.key }
    }

    companion object {
        /**
         * Which preset a stored mute list is, when it matches one exactly. Keys that name no alert
         * kind are ignored; anything that matches no preset reads as [CUSTOM].
         */
        fun of(notifyOff: List<String>): NotifyPreset {
            // Duplicate keys and keys that no kind has are dropped first, so they never keep a
            // list from matching a preset.
            val muted = notifyOff.toSet().filter { key ->
                AlertKind.values().any { it.key == key }
            }.toSet()
            // CUSTOM is left out because its off() is null; the !! holds only for these three. An
            // empty mute list matches EVERYTHING.
            return listOf(EVERYTHING, PROBLEMS, NOW).firstOrNull { preset ->
                preset.off()!!.toSet() == muted
            } ?: CUSTOM
        }
    }
}
