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
        // An invitee sees the invitation while it waits, or while a note is pending.
        if (!share.runByMe && (share.waiting || model.note != null)) {
            VCard {
                // A stored note wins. Note returns Unit, which is not null, so the fallback text
                // below is used only when share.note is null.
                share.note?.let {
                    Note(
                        it,
                        Icons.Filled.Key,
                        if (share.prompt) Lp.magenta else Lp.amber,
                    )
                } ?: Note(
                    if (share.prompt) "${share.runnerName} based this share on their question: " +
                            "${share.question}"
                    else "Shared by ${share.runnerName}",
                    Icons.Filled.Key, if (share.prompt) Lp.magenta else Lp.cyan,
                )
            }
        }
        if (share.runByMe) {
            VCard {
                val waiting =
                    people.filter { p -> p.status == MemberStatus.Invited } +
                        listOfNotNull(model.askingNow)
                model.note?.let { n ->
                    // Appends how long ago the request was made, when that is known.
                    val since = model.askedSince?.let { at ->
                        " (${ago(System.currentTimeMillis(), at).lowercase()})"
                    } ?: ""
                    Note(n + since, Icons.Filled.Key, Lp.magenta)
                }
                if (waiting.isNotEmpty()) {
                    // Each row carries its own actions; whoever asked most often sorts first.
                    val rows = waiting.sortedByDescending {
                        // People with no ask record get Int.MIN_VALUE, so they sort after everyone
                        // who asked. The sort is stable, so ties keep their order: invited members
                        // first, then the person asking now.
                        model.asks[it.id]?.count ?: Int.MIN_VALUE
                    }
                    for (p in rows) {
                        val ask = model.asks[p.id]
                        // A member with no ask record counts as New and is drawn in magenta.
                        val fresh = ask?.freshness ?: AskFreshness.New
                        Row1(
                            Icons.Filled.Key,
                            when (fresh) {
                                AskFreshness.Asked -> Lp.cyan
                                AskFreshness.New -> Lp.magenta
                            },
                            p.name,
                            asksNote(ask, p.email, fresh),
                            false,
                            { addingState.value = true },
                            actions = {
                                // Remind is offered only while the request is not yet on the vault.
                                ButtonRow(
                                    listOf(
                                        Btn(
                                            "Reshare",
                                            Icons.Filled.Refresh,
                                            PillStyle.OUTLINED,
                                            !vaultModel.busy,
                                        ) {
                                            vaultModel.reshareToPerson(shareId, p.id)
                                        },
                                    ) + if (ask != null && !ask.onVault) {
                                        listOf(
                                            Btn(
                                                "Remind",
                                                Icons.Filled.Key,
                                                PillStyle.GHOST,
                                                !vaultModel.busy,
                                            ) {
                                                vaultModel.resendKeyRequest(ask)
                                            },
                                        )
                                    } else {
                                        emptyList()
                                    },
                                )
                            },
                            trailing = {
                                SmallIconButton(
                                    LpIcons.MoreH,
                                    "Options for ${p.name}",
                                ) { personMenuState.value = p }
                            },
                        )
                    }
                }
                // One line per member, with every folder they reach.
                val reached = folders.filter { people.any { p -> p.folders.contains(it.id) } }
                // The count covers only folders that at least one member reaches. With three
                // folders and members in two of them, the count is 2.
                CardTitle(
                    Icons.Filled.Sync,
                    "People in this vault",
                    "Share adds people instantly, no new invite. ${plural(
                        reached.size,
                        "folder"
                    )} shared.",
                )
                // The loop below draws nothing when the list is empty, so this note is the whole
                // section.
                if (people.isEmpty()) Note(
                    "No one else can open this share yet.",
                    Icons.Filled.Group,
                )
                for (p in people) {
                    val menu: @Composable () -> Unit = {
                        SmallIconButton(
                            LpIcons.MoreH,
                            "Options for ${p.name}",
                        ) { personMenuState.value = p }
                    }
                    // A member left with no folders stays listed, marked as having lost access.
                    val access = if (p.folders.isEmpty()) {
                        "access removed"
                    } else {
                        // These are folder ids, sorted without regard to case, joined with a
                        // middle dot, and only the first letter is capitalised. For example,
                        // ["beta", "alpha"] becomes "Alpha · beta".
                        p.folders.sortedBy { it.lowercase() }
                            .joinToString(" \u00b7 ").replaceFirstChar { it.uppercase() }
                    }
                    Row1(Icons.Filled.Group, p.memberColor, p.name,
                        detail = "Invited \u00b7 $access",
                        dim = false,
                        onClick = { personMenuState.value = p },
                        trailing = menu)
                }
            }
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
                // The items are fetched again for each folder every time this card is composed.
                val items = sharing.items(shareId, folder.id)
                // The owner also sees who can reach the folder.
                val access = if (share.runByMe) {
                    // The match is on folder id, the same key stored in each member's folders.
                    val names = people.filter { it.folders.contains(folder.id) }.map { it.name }
                    " \u00b7 " + (if (names.isEmpty()) "only you" else People.join(names))
                } else {
                    ""
                }
                // Only the first folder row gets the flag set.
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
                            SmallIconButton(
                                LpIcons.MoreH,
                                "Options for ${folder.name}",
                            ) { folderMenuState.value = folder }
                        }
                    } else {
                        // Only the runner can manage folders, so others get no options button.
                        null
                    },
                )
                if (openState.value == folder.id) {
                    // The loop below still runs but draws nothing for an empty folder.
                    if (items.isEmpty()) Small(
                        if (share.runByMe) {
                            "Empty. Share an item into it from the item's \u22ef menu."
                        } else {
                            "Empty."
                        },
                    )
                    // The detail text is worked out once for all items and then looked up by id.
                    // An item without an entry shows no detail.
                    val apart = apartOf(view, items)
                    // Items are sorted by name without regard to case.
                    for (item in items.sortedBy { it.name.lowercase() }) {
                        Row1(
                            kindIcon(item.kind),
                            Lp.muted,
                            titleOf(view, item),
                            apart[item.id],
                            false,
                            {
                                // The item screen opens under this view's connection.
                                vaultModel.go(Screen.Item(view.conn.id, item.id))
                            },
                        )
                    }
                }
            }
            if (share.runByMe) {
                // Creating a folder is blocked while the vault is busy or sharing is unavailable.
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
                    // Emails and member ids are listed only for the runner of the share.
                    for (p in people) Small("${p.name}: ${p.email} \u00b7 member " + p.memberId)
                }
                for (f in folders) Small("${f.name}: ${f.id}")
            }
        }
    }
}
