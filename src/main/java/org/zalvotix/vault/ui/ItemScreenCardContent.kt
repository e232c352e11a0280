package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.ItemFields
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/**
 * The item card's head, its detail body, and the Delete / Edit row.
 */
internal class ItemScreenCardContent(
    private val item: VaultItem,
    private val view: ServerView,
    private val model: VaultModel,
    private val copied: MutableState<String?>,
    private val confirm: MutableState<Boolean>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // `first` stays true until the first box is shown: that box is marked
        // as the first, and a card still `first` at the end has nothing saved.
        var first = true

        // One read-only box per non-empty field, with a copy action keyed by `key`.
        @Composable
        fun labeledField(
            lab: String,
            value: String,
            secret: Boolean = false,
            multi: Boolean = false,
            key: String = lab.lowercase(),
        ) {
            if (value.isNotEmpty()) {
                // Only a shown box clears `first`. An empty value is skipped and leaves the next
                // box as the first.
                FieldBox(lab, value, secret, multi, copyAction(model, copied, key), first)
                first = false
            }
        }

        // The head: the kind, the name, and a row of chips saying what the
        // item is and where it lives.
        CardHead(kindIcon(item.kind), titleOf(view, item)) {}
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Only the first character is raised to upper case. The rest stays as written.
            val typeLabel = item.kind.type.one
                .replaceFirstChar { it.uppercase() }
            MetaChip(typeLabel, typeIcon(item.kind.type), Lp.cyan)
            // Folder names are recomputed only when the items or the folder tick change, not on
            // every recomposition.
            val folders = remember(view.items, view.folderTick) { view.vault.folders() }
            folders[item.folderId]?.let { folder ->
                Spacer(Modifier.width(6.dp))
                MetaChip(folder, LpIcons.folder, Lp.cyan)
            }
            if (item.favorite) MetaChip("Favourite", LpIcons.star, Lp.amber)
            if (item.orgId.isNotEmpty()) {
                // Keyed on the org id, so this runs once per org and again only if the id changes.
                // The reload lets the sharing chip below appear once the org is present.
                LaunchedEffect(item.orgId) {
                    model.refresh(view)
                }
                model.sharing.of(view).shares().firstOrNull { it.id == item.orgId }?.let { sh ->
                    MetaChip(model.sharing.title(sh), LpIcons.users, Lp.green, onClick = {
                        model.go(ShareScreen(view.conn.id, sh.id))
                    })
                }
            }
            if (view.vault.isWaiting(item.id)) MetaChip("Waiting to save", LpIcons.clock,
                Lp.muted)
            // Takes the spare width, pushing the copied chip to the row's far end.
            Spacer(Modifier.weight(1f))
            copied.value?.let { MetaChip(it, LpIcons.check, Lp.green) }
        }

        when (item.kind) {
            Kind.LOGIN -> {
                labeledField("Username", item.username)
                labeledField("Password", item.secret, secret = true, key = "password")
                if (item.totp.isNotEmpty()) Row(Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically) {
                    LiveCodeRow(item.totp, copyAction(model, copied, "one-time code"))
                }
                // Every site copies under the same "website" key. Only the first is labelled
                // "Website".
                item.sites.forEachIndexed { i, s ->
                    labeledField(if (i == 0) "Website" else "Another website", s, key = "website")
                }
            }
            Kind.CARD -> ItemFields.CARD.forEach { k ->
                labeledField(ItemFields.label(k), item.d(k),
                    secret = k in ItemFields.SECRET, multi = k == "number")
            }
            Kind.IDENTITY -> ItemFields.IDENTITY.forEach { k ->
                labeledField(ItemFields.label(k), item.d(k),
                    secret = k in ItemFields.SECRET)
            }
            Kind.SSH_KEY -> {
                labeledField("Private key", item.secret, secret = true, key = "private key")
                labeledField("Public key", item.d("publicKey"),
                    multi = true, key = "public key")
                labeledField("Fingerprint", item.d("keyFingerprint"), multi = true)
            }
            // A Note or a record carries its whole self in its body, shown
            // once, below, as a Note.
            Kind.NOTE, Kind.RECORD -> Unit
            else -> {
                // For these kinds an SSH key type copies as "private key", and anything else
                // copies as "password".
                labeledField(if (item.kind.type == ItemType.SSH_KEY) "Private key" else "Secret",
                    item.secret, secret = true,
                    key = if (item.kind.type == ItemType.SSH_KEY) "private key" else "password")
                labeledField("Account", item.account)
                labeledField("Website", item.uri)
                labeledField("Username", item.username)
            }
        }
        // A Note or record has no separate Notes field: its body (the notes,
        // else the secret) is shown once under "Note".
        if (item.kind != Kind.NOTE && item.kind != Kind.RECORD) {
            labeledField("Notes", item.notes, key = "notes")
        } else {
            // The notes win. The secret is used only when the notes are empty.
            val body = item.notes.ifEmpty { item.secret }
            if (body.isNotEmpty()) {
                NoteBox("Note", body, first); first = false
                ButtonRow(listOf(
                    Btn("Copy", LpIcons.copy, PillStyle.PRIMARY, onClick = {
                        copyAction(model, copied, "note").invoke(body)
                    }),
                ))
            }
        }
        // The item's own custom fields, shown beneath the fields the kind
        // carries. Type 2 is a yes/no box, type 3 is not shown, type 1 is secret.
        item.fields.forEach { f ->
            when (f.type) {
                // Trimmed and matched against "true" ignoring case, so " TRUE " reads as yes. Any
                // other text reads as no. A yes/no box also counts as shown, so it clears `first`.
                2 -> YesNoBox(f.name,
                    f.value.trim().equals("true", true), first).also { first = false }
                // Nothing is drawn here, so `first` stays as it was.
                3 -> {}
                else -> labeledField(f.name, f.value,
                    secret = f.type == 1, key = f.name.lowercase())
            }
        }
        // Reached still `first` only when no field box, note body or yes/no box was drawn above.
        if (first) Note("There is nothing else saved on this item.", LpIcons.infoCircle,
            outlined = true)
        ButtonRow(listOf(
            Btn("Delete", LpIcons.trash, PillStyle.DANGER,
                enabled = !model.busy && (item.orgId.isEmpty()
                    || view.vault.runs(item.orgId)),
                onClick = { confirm.value = true }),
            Btn("Edit", LpIcons.edit, PillStyle.PRIMARY, onClick = {
                model.go(Screen.EditItem(view.conn.id, item.id, item.kind))
            }),
        ))
    }
}
