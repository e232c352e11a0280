package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.SharedFolder

/** Words for a member's things. */
object MemberWords {

    /** "3 files", "5 photos" — or null when there is nothing to count. */
    fun count(n: Int?, one: String = "item", many: String = one + "s"): String? =
        n?.takeIf { it > 0 }?.let { plural(it, one, many) }

    /**
     * "All 2 installed", "3 of 4 installed", "Installed".
     */
    fun installed(on: Int, of: Int): String = when {
        // Equal counts are checked first, so one of one reads "Installed" and not "1 of 1
        // installed".
        on == of -> if (of == 1) "Installed" else "All $of installed"
        else -> "$on of $of installed"
    }

    /** The line under a folder's name: how many files, which way. */
    fun folderLine(f: SharedFolder): String? = listOf(
        f.files?.let { plural(it.toInt(), "file") },
        f.direction?.let(::direction),
    ).filterNotNull().joinToString(" · ").ifBlank { null }

    /**
     * Several spellings share each phrase. Any other value shows with hyphens as spaces and a
     * capital first letter, so "one-way" reads "One way".
     */
    fun direction(d: String): String = when (d) {
        "up", "from-phone" -> "From your devices"
        "down", "to-phone" -> "To your devices"
        "both", "sync", "both-ways" -> "Both ways"
        else -> d.replace('-', ' ').replaceFirstChar { it.uppercase() }
    }

    /** How a folder reads at a glance. */
    fun folderIcon(kind: String): ImageVector = when (kind) {
        "photos" -> LpIcons.photos
        "music" -> LpIcons.music
        "video" -> LpIcons.video
        else -> LpIcons.folder
    }

    /** Why a folders list says nothing, or null when it has folders. */
    fun foldersEmpty(state: String, any: Boolean): String? = when {
        // This must come first, or the next line would call every "ready" list empty.
        state == "ready" && any -> null
        state == "ready" || state == "none-for-you" -> "No folder is shared with you yet."
        state == "not-set-up" -> "This server hasn't set up shared folders."
        else -> "Shared folders aren't available right now."
    }

    /** Why a network list says nothing. */
    fun vpnEmpty(available: Boolean, canMake: Boolean, devices: Int): String? = when {
        // A network that is off outranks the device count.
        !available -> "The private network is off on this server."
        devices == 0 -> if (canMake) "You have no device on it yet." else "You have no device on it."
        else -> null
    }

    /**
     * The notices line: "Checking…" while unknown, "Nothing new", or how many are waiting.
     */
    fun notices(n: Int?): String = when {
        // Null means not yet known, which is shown differently from zero.
        n == null -> "Checking…"
        n == 0 -> "Nothing new"
        else -> "$n waiting"
    }

}
