/*
 * Draws the top of a share page. It shows the sharing model's pending note, if there is one, and,
 * while the share is still waiting, the user's own key words to read to the runner.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.Share
import org.zalvotix.vault.core.Sharing

internal class SharePageNoteAndWait(
    private val sm: SharingModel,
    private val sh: Share,
    private val s: Sharing
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val note = this.sm.note
        if (note != null) {
            Note(note, LpIcons.infoCircle, Lp.amber)
        }
        if (this.sh.waiting) {
            CardTitle(LpIcons.key, "Your key words", this.sh.runnerName + " still has to check them before you see anything. Read these to them:")
            // If myKeyWords throws, the error is dropped, and the title shows with no words under
            // it.
            val list = runCatching { this.s.myKeyWords() }.getOrNull()
            if (list != null) {
                Words(list)
            }
        }
    }
}
