/*
 * Wraps a composable text slot in a Composer-invoked function that forwards to it, always passing
 * 0 as the slot's changed flags.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composer

/** Renders the dialog's text slot. */
internal class LpDialogContent(
    private val text: Function2<Composer, Int, Unit>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Low two bits equal to 2 while the composer reports it may skip means no input changed,
        // so the whole group is skipped.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        text.invoke(composer, 0)
    }
}
