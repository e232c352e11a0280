package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Role

/**
 * The kind filter: either every kind is shown, or exactly one.
 */
object KindFilter {
    const val ALL = "all"
    /**
     * hiddenFor treats SOME, or any pick naming no role, as hiding every role.
     */
    const val SOME = "some"

    /** [ALL] when nothing is hidden, the name of the only shown kind, or else [SOME]. */
    fun current(roles: List<Role>, hidden: Set<Role>): String {
        val shown = roles.filter { it !in hidden }
        return when {
            // Checked first, so an empty role list, or one role with nothing hidden, gives ALL
            // rather than a role name.
            shown.size == roles.size -> ALL
            shown.size == 1 -> shown.single().name
            else -> SOME
        }
    }

    /** Hide every kind but the one asked for, or nothing. */
    fun hiddenFor(pick: String, roles: List<Role>): Set<Role> =
        if (pick == ALL) emptySet() else roles.filter { it.name != pick }.toSet()

    fun label(r: Role): String = when (r) {
        Role.ZALVOTIX -> "ZalvoTix servers"
        Role.BACKUP -> "LibreBackups"
        Role.MEMBER -> "Servers you joined"
        Role.OTHER -> "Other servers"
    }
}
