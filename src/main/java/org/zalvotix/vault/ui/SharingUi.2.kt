package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.People

@Composable
fun SharingPage(model: VaultModel, view: ServerView) {
    val sharing = model.sharing
    // Rebuilt only when the vault changes; other changes in the view reuse the same object.
    val data = remember(view.vault) { sharing.of(view) }
    // Recomputed when the items change or when sharing.tick moves, so bumping tick refreshes the
    // list.
    val shares = remember(view.items, sharing.tick) { data.shares() }
    // A failure reading the key words gives null, which hides the key section instead of failing
    // the page.
    val myKeys = remember(view.items, sharing.tick) { runCatching { data.myKeyWords() }.getOrNull() }
    var newShareOpen by remember { mutableStateOf(false) }
    var joinOpen by remember { mutableStateOf(false) }

    // Runs once per connection id. It clears any note left from another server, then loads the
    // people again.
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
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PillButton("New share", icon = LpIcons.plus, style = PillStyle.POSITIVE) {
                newShareOpen = true
            }
            PillButton("Add a person", icon = LpIcons.lock) {
                VaultPeople(model).show(view, null)
            }
            PillButton("Invite a server", icon = LpIcons.link) {
                VaultPeople(model).show(view, "server")
            }
            // The key words button is hidden for this one address, compared ignoring case.
            if (!"vault@librevault.invalid".equals(view.conn.email, true)) {
                PillButton("Show key words", icon = LpIcons.lock) {
                    VaultPeople(model).appeared(view)
                }
            }
            PillButton("Join with an email link", icon = LpIcons.link) { joinOpen = true }
        }

        Text("Your key", style = LpUi.title, color = Muted)

        // Covers both a failed read (null) and an empty list.
        if (!myKeys.isNullOrEmpty()) {
            Text("Read these to the person you add. Match them on both screens.", style = LpUi.small, color = Muted)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                myKeys.forEach { word ->
                    Pill(text = word, style = PillStyle.OUTLINED)
                }
            }
        }

        sharing.note?.let { Small(it) }

        if (shares.isEmpty()) {
            Small("No shares yet. Make one and name the folders to share.")
        } else {
            Column(Modifier.fillMaxWidth().selectableGroup(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                shares.forEach { share ->
                    SharingRow(share, view, sharing, model)
                }
            }
        }
    }

    if (newShareOpen) {
        // This state lives inside the if, so it resets each time the dialog opens.
        var name by remember {
            // Uses the name saved for this connection. Otherwise it uses a name taken from the
            // email, unless the email is the fixed address or a member's. Otherwise the field
            // starts empty.
            mutableStateOf(sharing.mine[view.conn.id] ?: view.conn.email.takeUnless {
                it.equals("vault@librevault.invalid", true) || People.isMember(it)
            }?.let { People.nameOf(it) } ?: "")
        }
        var folder by remember { mutableStateOf("Shared") }
        // The button stays visible but does nothing until both fields have text.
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
                            newShareOpen = false
                            // On success the callback gets the new share's id and opens its
                            // screen.
                            sharing.create(view, name, folder) { id -> model.go(ShareScreen(view.conn.id, id)) }
                        }
                    },
                )
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                LpField("Your name", name, { name = it }, placeholder = "For example Sam")
                Small("The people you share with see \"Run by $name\".")
                LpField("First shared folder", folder, { folder = it }, placeholder = "For example Home")
            }
        }
    }

    if (joinOpen) {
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
                            // A blank link is ignored and the dialog stays open.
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
