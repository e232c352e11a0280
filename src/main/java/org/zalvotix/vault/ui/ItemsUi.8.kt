package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.Kind

/** Screen to add an item to server [v], or to change the item with [itemId]. */
@Composable
fun EditItemScreen(m: VaultModel, v: ServerView, itemId: String?, startKind: Kind) {
    val editing = v.items.firstOrNull { it.id == itemId }
    // A null itemId means a new item is being added. An id with no matching item navigates away in
    // an effect rather than during composition, and returns so nothing else is drawn.
    if (itemId != null && editing == null) {
        // No item with this id on the server: go back to the server screen.
        LaunchedEffect(Unit) {
            m.go(Screen.Server(v.conn.id))
        }
        return
    }
    var kind by remember { mutableStateOf(editing?.kind ?: startKind) }
    var menu by remember { mutableStateOf(false) }
    // The form is rebuilt whenever the kind changes. The item's saved values are passed in only
    // while the selected kind matches the item's kind, so picking another kind starts an empty
    // form. Switching back rebuilds the form from the saved item, which drops unsaved edits.
    val form = remember(kind) { ItemForm(kind, editing.takeIf { it?.kind == kind }) }
    // Going back leads to the item's own screen when editing, and to the server screen when
    // adding.
    val back = remember(m, editing, v) {
        {
            m.go(
                if (editing != null) Screen.Item(v.conn.id, editing.id)
                else Screen.Server(v.conn.id),
            )
        }
    }
    VaultPage(
        if (editing == null) "Add an item" else "Change ${titleOf(v, editing)}",
        if (editing == null) "Saved to ${v.name} first"
        else "${kind.type.one.replaceFirstChar { it.uppercase() }} · ${v.name}",
        if (editing == null) LpIcons.plus else LpIcons.edit,
        back,
    ) {
        VCard {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp)) {
                Fld("Kind") {
                    org.zalvotix.admin.ui.AnnotatedOptionDropdown(
                        selectedValue = kind,
                        options = listOf(Kind.PASSWORD, Kind.TEXT, Kind.BOTH),
                        optionText = {
                            val what = it.labels.one.replaceFirstChar { c -> c.uppercase() }
                            when (it) {
                                Kind.BOTH -> "$what (rotates your login too)"
                                else -> when (it.sensitivity) {
                                    Sensitivity.SECRET -> "$what (encrypted in your vault)"
                                    Sensitivity.LOW -> "$what (stored in plain text at rest)"
                                }
                            }
                        },
                        onValueChange = { kind = it },
                        label = { Text("Kind") },
                    )
                }
                ItemFormFields(form, showLogin = false)
                // A missing server type is looked up as an empty code.
                if (kind == Kind.PASSWORD && ServerType.forCode(v.conn.serverType ?: "") == ServerType.LLDAP) {
                    Spacer(Modifier.height(12.dp))
                    ItemIdentityEditor(m.backend, form.currentIdentity(), onChange = { form.identity.value = it })
                }
                if (kind.canRotate) {
                    Spacer(Modifier.height(12.dp))
                    RotationEditor(m.backend, form, viewConn = v.conn, keyStore = m.lookupServerType)
                }
                if (editing != null) {
                    DangerZone(
                        title = if (kind == Kind.BOTH) "Remove password only" else "Delete",
                        body = "Remove the saved value. You can still add it again later.",
                        menuOpen = menu,
                        onMenu = { menu = it },
                        actionLabel = if (kind == Kind.BOTH) "Remove password only" else "Remove value",
                        onConfirm = {
                            when (kind) {
                                Kind.PASSWORD -> {
                                    m.run { it.delete(editing) }
                                    // The saved login is removed only when the item has a site
                                    // URL.
                                    editing.siteUrl?.let { url -> m.run { it.removeSavedLogin(url) } }
                                    back()
                                }
                                Kind.TEXT -> {
                                    m.run { it.delete(editing) }
                                    back()
                                }
                                // Removes only the password part, keeping the item.
                                Kind.BOTH -> {
                                    val more = m.run { it.showMore(editing) }
                                    // Null when the item has no password value. Otherwise this is
                                    // the revision with the highest rem, but only if at least one
                                    // revision holds a value. No revisions, or no extra details,
                                    // also gives null.
                                    val previous = if (editing.pwValue == null) null else (more?.revisions.orEmpty()).maxByOrNull { r -> r.rem }.takeIf { r -> (more?.revisions.orEmpty()).any { r -> r.value != null } }
                                    m.run { it.deletePart(editing, Part.PASSWORD, previous) }
                                    editing.siteUrl?.let { url -> m.run { it.removeSavedLogin(url) } }
                                    back()
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
