package org.zalvotix.admin.ui

import org.zalvotix.admin.brand.Brand

/** Words for machine moves. */
object MovedWords {

    /** The warning in the remove-this-machine confirmation. */
    fun removeBody(name: String): String =
        "Remove $name from ${Brand.name}? The old machine itself is not erased and its backups are not deleted. You can add it again later."

    /** The kept-until line, or null once that time has passed. */
    fun keptLine(keptUntil: Long, now: Long): String? = keptUntil.takeIf { it > now }?.let { "Kept until " + moveDate(it) }
}
