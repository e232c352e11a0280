/*
 * Builds the sharing card: a title, optional amber notes, one row per share and a New share
 * button. Sharing supplies availability and folder counts per share id, while SharingModel
 * supplies the note, titles and runner text. A row click sends the vault model to a ShareScreen
 * keyed by the connection id and share id, and the button only sets the making state to true.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.collections.listOf
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Share
import org.zalvotix.vault.core.Sharing

/** The card listing every share on the server, with a button to start a new one. */
internal class SharesCardContent(
    private val view: ServerView,
    private val sharingModel: SharingModel,
    private val sharing: Sharing,
    private val shares: List<Share>,
    private val vaultModel: VaultModel,
    private val making: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        CardTitle(
            icon = LpIcons.users,
            title = "Sharing",
            subtitle = "Share some passwords with people on ${view.name}. Everything else stays private.",
        )

        // A non-null model note shows first, above the availability warning.
        sharingModel.note?.let { Note(note = it, icon = LpIcons.infoCircle, tint = Lp.amber) }

        if (!sharing.available) {
            Note(
                note = "Sharing needs ${view.name} itself. Try again when it answers.",
                icon = LpIcons.clock,
                tint = Lp.amber,
            )
        }

        // This check is independent of availability, so an unreachable server with no shares shows
        // both notes.
        if (shares.isEmpty()) {
            Note(note = "Nothing shared yet.", icon = LpIcons.users)
        }

        // Shares you run, or ones no longer waiting, show the runner and a folder count from
        // sharing.folders; a waiting share run by someone else shows the waiting message instead.
        shares.forEachIndexed { index, share ->
            val what = if (share.runByMe || !share.waiting) {
                "${sharingModel.runBy(share)} · ${plural(sharing.folders(share.id).size, "shared folder")}"
            } else {
                "Waiting for ${share.runnerName} to check your key words"
            }
            // Amber marks every waiting share, even one you run whose subtitle is normal; first is
            // true only for index 0.
            Row1(
                icon = LpIcons.users,
                tint = if (share.waiting) Lp.amber else Lp.cyan,
                title = sharingModel.title(share),
                subtitle = what,
                first = index == 0,
                onClick = { vaultModel.go(ShareScreen(view.conn.id, share.id)) },
            )
        }

        // This button follows the join button's enable rule: not busy and sharing available.
        ButtonRow(
            buttons = listOf(
                Btn(
                    text = "New share",
                    icon = LpIcons.plus,
                    style = PillStyle.POSITIVE,
                    enabled = !vaultModel.busy && sharing.available,
                    onClick = { making.value = true },
                )
            )
        )
    }
}
