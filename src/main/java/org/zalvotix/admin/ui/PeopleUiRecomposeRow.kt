/*
 * Holds every argument of a recomposeRow call, including the change and default bit masks, so the
 * row can be run again later with a composer and integer given at that time.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composer

class PeopleUiRecomposeRow(
    val visible: Boolean,
    val title: String,
    val subtitle: String,
    val timestamp: Long,
    val active: Boolean,
    val onClick: () -> Unit,
    val onSecondary: () -> Unit,
    val onDismiss: () -> Unit,
    val busy: Boolean,
    val expanded: Boolean,
    val label: String,
    val content: Function3<*, *, *, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * The stored values go out in their captured order, followed by the composer and force.
     */
    override fun invoke(composer: Composer, force: Int) {
        return recomposeRow(
            visible, title, subtitle, timestamp, active, onClick, onSecondary, onDismiss, busy, expanded, label,
            content, changed, changed1, defaults, composer, force
        )
    }
}
