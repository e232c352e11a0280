/*
 * Draws the People card of a share page. It shows the model's note, a hint when no one else is in
 * the share, one row per person with a coloured status line, and an Add someone button. Clicking a
 * row either starts the key-word check in the sharing model or puts that person into personMenu.
 * The button sets adding to true.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.SmallIconButton
import org.zalvotix.vault.core.People
import org.zalvotix.vault.core.Person
import org.zalvotix.vault.core.SharedFolder
import org.zalvotix.vault.core.Sharing

internal class SharePagePeopleSection(
    private val sm: SharingModel,
    private val people: List<Person>,
    private val m: VaultModel,
    private val s: Sharing,
    private val folders: List<SharedFolder>,
    private val v: ServerView,
    private val shareId: String,
    private val personMenu: MutableState<Person?>,
    private val adding: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        CardTitle(
            LpIcons.users,
            "People",
            "Who is in this share with you."
        )
        val note = this.sm.note
        if (note != null) {
            Note(note, LpIcons.infoCircle, Lp.amber)
        }
        if (this.people.isEmpty()) {
            Note(
                "No one else is in it yet. Add someone with Add someone.",
                LpIcons.userPlus
            )
        }
        this.people.forEachIndexed { index, person ->
            val targetIds = this.folders.filter { person.folders.contains(it.id) }
            val folderNames = targetIds.map { it.name }
            // Status line colour and text for this person
            val (color, status) = if (person.needsCheck) {
                Lp.amber to "Check their key words to let them in"
            } else {
                if (person.status == 0) {
                    Lp.amber to "Invited: waiting for them to open the email link"
                } else {
                    if (folderNames.isEmpty()) {
                        Lp.muted to "Sees no shared folder"
                    } else {
                        Lp.green to "Sees " + People.join(folderNames)
                    }
                }
            }
            // Clicking the row depends on needsCheck, but the options button always opens the
            // person menu, even for someone who still needs a check.
            val onClick: () -> Unit = {
                if (person.needsCheck) {
                    this.sm.startCheck(this.v, this.shareId, person)
                } else {
                    this.personMenu.value = person
                }
            }
            val user = LpIcons.user
            // The fifth argument is true only for the first row, where index is 0.
            Row1(
                user,
                color,
                person.name,
                status,
                index == 0,
                onClick
            ) {
                val moreH = LpIcons.moreH
                val label = "Options for " + person.name
                SmallIconButton(moreH, label, onClick = { personMenu.value = person })
            }
        }
        val userPlus = LpIcons.userPlus
        val addSomeone = PillStyle.POSITIVE
        // Adding is turned off while the vault model is busy or sharing is not available.
        val enabled = !this.m.busy && this.s.available
        val onClick2 = { this.adding.value = true }
        val btn = Btn("Add someone", userPlus, addSomeone, enabled, onClick2)
        ButtonRow(listOf(btn))
    }
}
