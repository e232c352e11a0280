/*
 * Compose screens for sharing vault folders. One page lists shares and opens dialogs to make a
 * share or join by a pasted link. Another page shows a single share, with dialogs to add people,
 * check a person's key words, review what a removed person could see, and choose who sees a
 * folder. Both pages read lists from `model.sharing` and recompute them only when `view.items` or
 * `sharing.tick` changes. Each dialog shows while a local flag is true or a field on `sharing` is
 * non-null, and dismissing it sets that value back. `Ticks` edits a `SnapshotStateList` in place,
 * so the dialog that owns the list reads the picked ids only when the user confirms.
 */
package org.zalvotix.vault.ui

import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.MenuItem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCheckbox
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.People
import org.zalvotix.vault.core.Person
import org.zalvotix.vault.core.SharedFolder

@Composable
internal fun Words(list: List<String>) {
    // Two spaces separate the words in a monospaced face, so each word stands apart; for example
    // listOf("a", "b") shows as "a  b".
    Text(
        text = list.joinToString("  "),
        color = Lp.strong, fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(vertical = 6.dp)
    )
}

@Composable
internal fun Advanced(c: @Composable ColumnScope.() -> Unit) {
    // The open flag is remembered for each call site and starts closed, so every Advanced section
    // opens on its own.
    var adv by remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .clickable { adv = !adv }.padding(vertical = 6.dp)
    ) {
        Text(
            "Advanced", color = Lp.muted,
            style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f)
        )
        Icon(
            if (adv) LpIcons.chevronUp else LpIcons.chevronDown, null,
            tint = Lp.muted, modifier = Modifier.size(18.dp)
        )
    }
    // The content is composed only while open, so any state remembered inside it is lost when the
    // section collapses.
    if (adv) Column(verticalArrangement = Arrangement.spacedBy(4.dp), content = c)
}

@Composable
internal fun Small(s: String) {
    Text(s, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun Ticks(items: List<Pair<String, String>>, selected: SnapshotStateList<String>) {
    // A key counts as ticked when it is in `selected`. Clicking the row and clicking the checkbox
    // both edit that same list. The checkbox adds a key only when it reports true, which it does
    // only for an unticked box, so keys are not added twice. Items that share a key also share one
    // tick.
    for ((key, label) in items) Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .clickable { if (key in selected) selected.remove(key) else selected.add(key) }
            .padding(vertical = 2.dp)
    ) {
        LpCheckbox(key in selected, onCheckedChange = {
            if (it) selected.add(key) else selected.remove(key)
        })
        Spacer(Modifier.width(8.dp))
        Text(label, color = Lp.ink)
    }
}

@Composable
fun SharingPage(model: VaultModel, view: ServerView) {
    val sharing = model.sharing
    // The data handle is rebuilt only when the vault changes. The shares and key words below are
    // recomputed whenever the items or the sharing tick change.
    val data = remember(view.vault) { sharing.of(view) }
    val shares = remember(view.items, sharing.tick) { data.shares() }
    // Any exception from reading the key words is caught, and myKeys becomes null instead of the
    // page failing.
    val myKeys = remember(view.items, sharing.tick) { runCatching { data.myKeyWords() }.getOrNull() }
    // The MutableState objects are passed to SharingPageContent so it can open the dialogs. The
    // delegated vars below read and write the same states here.
    val making = remember { mutableStateOf(false) }
    val joining = remember { mutableStateOf(false) }
    var newShareOpen by making
    var joinOpen by joining

    // This runs again each time the connection id changes. It clears the old note before loading
    // people for the new server.
    LaunchedEffect(view.conn.id) {
        sharing.note = null
        sharing.loadPeople(view)
    }

    VaultPage(
        title = "Sharing",
        serverName = view.name,
        icon = LpIcons.users,
        onBackToServer = { model.go(Screen.Server(view.conn.id)) },
    ) {
        sharing.note?.let { Small(it) }
        // The call returns something that is invoked at once inside the page's content scope.
        SharingPageContent(myKeys, view, sharing, data, shares, model, making, joining)()
    }

    if (newShareOpen) {
        var name by remember {
            // The name comes from the stored name for this connection. Without one, it is derived
            // from the email, unless the email is the placeholder address (compared ignoring case)
            // or People.isMember accepts it. Otherwise the field starts empty. It is computed once
            // per opening, because closing the dialog drops this state.
            mutableStateOf(sharing.mine[view.conn.id] ?: view.conn.email.takeUnless {
                it.equals("vault@librevault.invalid", true) || People.isMember(it)
            }?.let { People.nameOf(it) } ?: "")
        }
        var folder by remember { mutableStateOf("Shared") }
        // Both fields must be non-blank. If not, the button is outlined and a click does nothing.
        val canMake = name.isNotBlank() && folder.isNotBlank()
        LpDialog(
            title = "New share",
            onDismiss = { newShareOpen = false },
            icon = LpIcons.users,
            actions = {
                PillButton(
                    "Make share",
                    icon = LpIcons.check,
                    style = if (canMake) PillStyle.POSITIVE else PillStyle.OUTLINED,
                    onClick = {
                        if (canMake) {
                            // The dialog closes before create is called. The callback then
                            // navigates to the new share's page using the id it is given.
                            newShareOpen = false
                            sharing.create(view, name, folder) { id -> model.go(ShareScreen(view.conn.id, id)) }
                        }
                    },
                )
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                LpField("Your name", name, { name = it }, placeholder = "For example Sam")
                // The name is read at each recomposition, so this preview follows what is typed in
                // the field.
                Small("The people you share with see \"Run by $name\".")
                LpField("First shared folder", folder, { folder = it }, placeholder = "For example Home")
            }
        }
    }

    if (joinOpen) {
        // The link starts empty on each opening, since the state is dropped when the dialog
        // closes.
        var link by remember { mutableStateOf("") }
        LpDialog(
            title = "Join with an email link",
            onDismiss = { joinOpen = false },
            icon = LpIcons.link,
            actions = {
                PillButton(
                    "Join",
                    icon = LpIcons.check,
                    style = PillStyle.POSITIVE,
                    onClick = {
                        if (link.isNotBlank()) {
                            // Only a blank link is rejected here. Any other text goes to
                            // acceptLink as it is.
                            joinOpen = false
                            sharing.acceptLink(view, link)
                        }
                    },
                )
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Small("On a server that sends email, an invitation comes as a link. Paste the whole link here.")
                LpField("Link", link, { link = it }, placeholder = "https://…")
            }
        }
    }
}

@Composable
fun AddSomeoneDialog(server: String, folders: List<SharedFolder>, onDismiss: () -> Unit, initialWho: String = "", add: (String, List<String>) -> Unit) {
    var who by remember { mutableStateOf(initialWho) }
    // The first folder starts ticked so a new person sees something by default.
    val picked = remember {
        mutableStateListOf<String>().also { list -> folders.firstOrNull()?.let { list.add(it.id) } }
    }
    // Both a name and at least one folder are needed. With no folders, picked stays empty, so Add
    // never fires.
    val ok = who.isNotBlank() && picked.isNotEmpty()
    // The click handler is rebuilt only when ok or add changes. It reads who and copies picked at
    // the moment of the click, so the latest typing and ticks are sent.
    LpDialog("Add someone", onDismiss, { PillButton("Add", LpIcons.check, remember(ok, add) { { if (ok) add(who, picked.toList()) } }, style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED) }, icon = LpIcons.userPlus, body = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LpField("Their ZalvoTix name", who, { who = it }, placeholder = "For example alex")
            Small("They need to be a member of $server and to have opened LibreVault once.")
            // Folder ids are the tick keys and folder names the labels.
            if (folders.isNotEmpty()) { Text("They see", style = MaterialTheme.typography.labelLarge, color = Lp.ink); Ticks(folders.map { it.id to it.name }, picked) }
            else Small("Make a shared folder first.")
        }
    })
}

/** Asks for a folder name, and lets the user choose who sees it. */
@Composable
private fun FolderPeopleDialog(
    title: String,
    confirmLabel: String,
    initialName: String,
    members: List<Person>,
    initialWho: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (String, List<String>) -> Unit,
) {
    var name by remember { mutableStateOf(initialName) }
    // This is a copy of initialWho, so ticking never changes the caller's list. Like the name, it
    // is read only when the dialog first appears.
    val who = remember { mutableStateListOf<String>().apply { addAll(initialWho) } }
    // Only the name is required. Confirming with nobody ticked is allowed.
    val canConfirm = name.isNotBlank()
    // On confirm, the name is trimmed and a copy of the ticked member ids is passed on.
    LpDialog(
        title = title,
        onDismiss = onDismiss,
        leadingIcon = LpIcons.folder,
        actions = {
            val confirm = remember(canConfirm, onConfirm) {
                { if (canConfirm) onConfirm(name.trim(), who.toList()) }
            }
            PillButton(
                label = confirmLabel,
                icon = LpIcons.check,
                onClick = confirm,
                style = if (canConfirm) PillStyle.POSITIVE else PillStyle.OUTLINED,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LpField(
                label = "Folder name",
                value = name,
                onValueChange = { newName -> name = newName },
                placeholder = "For example Home",
            )
            // With no members, no ticks are shown, and who keeps its initial ids.
            if (members.isEmpty()) {
                Small("No one else is in this share yet: only you see it for now.")
            } else {
                Text(
                    "Who sees it",
                    color = Lp.ink,
                    style = MaterialTheme.typography.labelLarge,
                )
                Ticks(members.map { it.memberId to it.name }, who)
            }
        }
    }
}

/** One share: its cards, with the dialogs for adding someone and making a folder. */
@Composable
fun SharePage(model: VaultModel, view: ServerView, shareId: String) {
    val sharing = model.sharing
    val data = remember(view.vault) { sharing.of(view) }
    // When no share has this id, the page returns early. Nothing below runs, including the people
    // load and all the dialogs.
    val share = remember(view.items, sharing.tick) { data.shares().firstOrNull { it.id == shareId } } ?: return
    // People are not remembered. They are read from the map on every recomposition, and become an
    // empty list when the share has no entry.
    val people = sharing.people[shareId].orEmpty()
    val folders = remember(view.items, sharing.tick) { data.folders(shareId) }
    // These states are handed to SharePageSections so its cards can open menus and dialogs. The
    // dialogs themselves are drawn further down in this function.
    val personMenu = remember { mutableStateOf<Person?>(null) }
    val adding = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf<String?>(null) }
    val folderMenu = remember { mutableStateOf<SharedFolder?>(null) }
    val newFolder = remember { mutableStateOf(false) }
    // People are loaded again whenever the connection id changes.
    LaunchedEffect(view.conn.id) { sharing.loadPeople(view) }
    VaultPage(
        title = sharing.title(share),
        serverName = view.name,
        icon = LpIcons.users,
        onBackToServer = { model.go(SharingScreen(view.conn.id)) },
    ) {
        // The sections object is invoked as a receiver inside VaultPage's content scope.
        with(SharePageSections(share, sharing, data, people, model, folders, view, shareId, personMenu, adding, open, folderMenu, newFolder)) { invoke() }
    }
    if (adding.value) {
        // The invite is sent with the picked folder ids, after the dialog has closed.
        AddSomeoneDialog(view.name, folders, { adding.value = false }) { who, picked ->
            adding.value = false
            sharing.invite(view, shareId, who, picked)
        }
    }
    // A person's options: check their key words before they see anything, or take them out.
    personMenu.value?.let { p ->
        OptionsSheet(p.name, p.email, items = listOf(
            MenuItem(LpIcons.key, "Check their key words", "Let them in once the words match") {
                // The sheet is cleared before the action runs, so it closes whatever the action
                // does.
                personMenu.value = null
                sharing.startCheck(view, shareId, p)
            },
            MenuItem(LpIcons.x, "Take them out of this share", null, danger = true) {
                // This is cleared first for the same reason. What remove reports back appears in
                // the removed dialog below.
                personMenu.value = null
                sharing.remove(view, shareId, p)
            },
        ), close = { personMenu.value = null })
    }
    // The key check of this share: the words to compare, and their key's fingerprint.
    sharing.checking?.takeIf { sharing.checkingShare == shareId }?.let { (p, words, key) ->
        LpDialog(
            title = "Check ${p.name}'s key words",
            onDismiss = { sharing.checking = null },
            leadingIcon = LpIcons.key,
            actions = {
                PillButton(label = "They match", icon = LpIcons.check, onClick = { sharing.confirm(view) }, style = PillStyle.POSITIVE)
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Small("Ask ${p.name} to read out the key words their LibreVault shows. Let them in only if they are these.")
                Words(words)
                // The hint is invoked with this Column as its scope, so it lays out under the
                // words.
                SharePageKeyHint(p, key)(this)
            }
        }
    }
    // After taking someone out: what they could see, as it may be worth changing.
    sharing.removed?.let { r ->
        LpDialog(
            title = "${r.name} is out",
            onDismiss = { sharing.removed = null },
            leadingIcon = LpIcons.users,
            actions = {
                PillButton(label = "OK", icon = LpIcons.check, onClick = { sharing.removed = null }, style = PillStyle.POSITIVE)
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty couldSee list gets its own message instead of an empty list.
                if (r.couldSee.isEmpty()) Small("They could see nothing in this share.")
                else {
                    // Each folder the person could see is listed by name.
                    Small("They could see these. Change any password they may still know.")
                    r.couldSee.forEach { Small(it.name) }
                }
            }
        }
    }
    // The members who are already in this folder's folder list start ticked. Saving is handed to
    // SaveFolderPick, together with the menu state.
    folderMenu.value?.let { f ->
        FolderPeopleDialog("Shared folder", "Save", f.name, people,
            people.filter { f.id in it.folders }.map { it.memberId }, { folderMenu.value = null },
            SaveFolderPick(sharing, view, shareId, f, folderMenu))
    }
    if (newFolder.value) {
        // A new folder starts with an empty name and nobody ticked. The dialog closes before
        // makeFolder is called.
        FolderPeopleDialog("New shared folder", "Make it", "", people, emptyList(), { newFolder.value = false }) { name, who ->
            newFolder.value = false
            sharing.makeFolder(view, shareId, name, who)
        }
    }
}
