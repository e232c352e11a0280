/*
 * Draws the share page as four stacked cards: the invitation note and wait status, the members,
 * the shared folders with their items, and the raw ids. The note and member cards are handed to
 * SharePageNoteAndWait and SharePagePeopleSection, which get the same models and two of the
 * caller's MutableStates. The class keeps no state of its own. Clicks only write the five
 * MutableStates it is given, and the caller reacts to them. Whether the user runs the share
 * (share.runByMe) decides the wording, the access names, the folder options button, the new-folder
 * button and the member ids shown.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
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
import org.zalvotix.vault.core.Share
import org.zalvotix.vault.core.SharedFolder
import org.zalvotix.vault.core.Sharing

/**
 * The cards of the share page: the invitation note, the members, the shared folders and the
 * raw ids.
 */
internal class SharePageSections(
    private val share: Share,
    private val model: SharingModel,
    private val sharing: Sharing,
    private val people: List<Person>,
    private val vaultModel: VaultModel,
    private val folders: List<SharedFolder>,
    private val view: ServerView,
    private val shareId: String,
    private val personMenuState: MutableState<Person?>,
    private val addingState: MutableState<Boolean>,
    private val openState: MutableState<String?>,
    private val folderMenuState: MutableState<SharedFolder?>,
    private val newFolderState: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // What the share says while it waits, then who is in it.
        VCard { SharePageNoteAndWait(model, share, sharing)(this) }
        VCard {
            // The member section gets the folder list and shareId as well as the person-menu and
            // adding states, so its own controls write the caller's state directly.
            SharePagePeopleSection(model, people, vaultModel, sharing, folders, view, shareId, personMenuState, addingState)(this)
        }
        VCard {
            // The subtitle and the lines below depend on whether you run the share.
            val subtitle = if (share.runByMe) {
                "Everyone you add to a folder sees and edits what is in it."
            } else {
                "What ${share.runnerName} shares with you. You can edit it too."
            }
            CardTitle(LpIcons.Folder, "Shared folders", subtitle)
            if (folders.isEmpty()) {
                Note(
                    if (share.runByMe) {
                        "No shared folders yet."
                    } else {
                        "Nothing is shared with you yet."
                    }, LpIcons.Folder,
                )
            }
            for ((i, folder) in folders.withIndex()) {
                // Items are fetched for every folder, open or not, because the item count is part
                // of each row's subtitle.
                val items = sharing.items(shareId, folder.id)
                // The owner also sees who can reach the folder.
                val access = if (share.runByMe) {
                    // Members whose folder list holds this id are named. If Ann and Bo both do,
                    // the subtitle is the item count, then " · ", then People.join of their names.
                    // If nobody does, it reads "only you".
                    val names = people.filter { it.folders.contains(folder.id) }.map { it.name }
                    " \u00b7 " + (if (names.isEmpty()) "only you" else People.join(names))
                } else {
                    ""
                }
                Row1(
                    LpIcons.Folder,
                    Lp.cyan,
                    folder.name,
                    "${plural(items.size, "item")}$access",
                    i == 0,
                    {
                        // Opens the folder's items in line, one folder at a time.
                        openState.value = if (openState.value == folder.id) null else folder.id
                    },
                    trailing = if (share.runByMe) {
                        {
                            // Tapping stores this folder in folderMenuState, and the caller shows
                            // its options menu for it.
                            SmallIconButton(
                                LpIcons.MoreH,
                                "Options for ${folder.name}",
                            ) { folderMenuState.value = folder }
                        }
                    } else {
                        null
                    },
                )
                // Only the folder whose id equals openState expands. Tapping the same row again
                // sets the state to null and closes it.
                if (openState.value == folder.id) {
                    if (items.isEmpty()) Small(
                        if (share.runByMe) {
                            "Empty. Share an item into it from the item's \u22ef menu."
                        } else {
                            "Empty."
                        },
                    )
                    // apartOf runs once for the whole folder, and each row then looks its item up
                    // by id. An id missing from the map gives a null subtitle.
                    val apart = apartOf(view, items)
                    // Names are lowercased before sorting, so "apple" comes before "Banana".
                    for (item in items.sortedBy { it.name.lowercase() }) {
                        Row1(
                            kindIcon(item.kind),
                            Lp.muted,
                            titleOf(view, item),
                            apart[item.id],
                            false,
                            {
                                // Opens the item screen on the connection of the current view.
                                vaultModel.go(Screen.Item(view.conn.id, item.id))
                            },
                        )
                    }
                }
            }
            if (share.runByMe) {
                // The button is enabled only when the vault model is not busy and sharing is
                // available. Pressing it just sets newFolderState, and the caller opens the
                // creation flow.
                ButtonRow(
                    listOf(
                        Btn(
                            "New shared folder", LpIcons.Plus, PillStyle.OUTLINED,
                            !vaultModel.busy && sharing.available,
                        ) { newFolderState.value = true },
                    ),
                )
            }
        }
        // Raw ids, behind the Advanced section.
        VCard {
            Advanced {
                Small("Share id: ${share.id}")
                if (share.runByMe) {
                    // Member ids and emails are listed only for the owner of the share.
                    for (p in people) Small("${p.name}: ${p.email} \u00b7 member " + p.memberId)
                }
                for (f in folders) Small("${f.name}: ${f.id}")
            }
        }
    }
}
