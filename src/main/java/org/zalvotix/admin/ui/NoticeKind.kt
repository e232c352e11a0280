/*
 * Sorts a notice into one of seven kinds, each drawn with its own tint and icon. The companion's
 * of trusts the writer's event key first; only an unrecognised key falls back to the title's
 * wording, and a title matching neither pattern becomes OTHER.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Kind of a notice: chosen by the writer's event key, else guessed from
 *  the title's wording. */
enum class NoticeKind {
    UPDATE,
    BACKUP,
    SECURITY,
    HEALTH,
    NEEDS,
    DEVICE,
    OTHER;

    /**
     * UPDATE, DEVICE and OTHER all fall to the else branch and share cyan.
     */
    val tint: Color
        get() = when (this) {
            BACKUP -> Lp.violet
            SECURITY -> Lp.orange
            NEEDS -> Lp.amber
            HEALTH -> Lp.green
            else -> Lp.cyan
        }

    val icon: ImageVector
        get() = when (this) {
            UPDATE -> LpIcons.update
            BACKUP -> LpIcons.drive
            SECURITY -> LpIcons.shield
            NEEDS -> LpIcons.warn
            HEALTH -> LpIcons.activity
            DEVICE -> LpIcons.key
            OTHER -> LpIcons.bell
        }

    companion object {
        fun of(event: String, title: String): NoticeKind = when (event) {
            "backups" -> BACKUP
            "updates" -> UPDATE
            "security" -> SECURITY
            "needs_you" -> NEEDS
            "health" -> HEALTH
            else -> when {
                // Matching ignores case and the backup test runs first, so "Backup updated"
                // becomes BACKUP, not UPDATE.
                Regex("\\bbackups?\\b|backed up", RegexOption.IGNORE_CASE)
                    .containsMatchIn(title) -> BACKUP
                Regex("\\b(?:update|updated|upgrade|upgraded)\\b", RegexOption.IGNORE_CASE)
                    .containsMatchIn(title) -> UPDATE
                else -> OTHER
            }
        }
    }
}
