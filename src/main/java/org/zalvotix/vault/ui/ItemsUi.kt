package org.zalvotix.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.ItemText
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

internal val NARROW_ROW: Dp = 420.dp

/** Icon for each item kind. */
fun kindIcon(k: Kind): ImageVector = when (k) {
    Kind.ROOT, Kind.COMPANY_KEY -> LpIcons.key
    Kind.SPARE_KEY, Kind.SERVER_KEY, Kind.SSH_KEY -> LpIcons.terminal
    Kind.DISK -> LpIcons.drive
    Kind.LOGIN -> LpIcons.globe
    Kind.CARD -> LpIcons.hash
    Kind.IDENTITY -> LpIcons.user
    Kind.RECORD, Kind.NOTE -> LpIcons.notes
}

/** Icon for an item type, the list-row glyph. */
fun typeIcon(t: ItemType): ImageVector = when (t) {
    ItemType.LOGIN -> LpIcons.globe
    ItemType.SSH_KEY -> LpIcons.terminal
    ItemType.PASSWORD -> LpIcons.key
    ItemType.CARD -> LpIcons.hash
    ItemType.IDENTITY -> LpIcons.user
    ItemType.NOTE -> LpIcons.notes
}

/** Plain section title for an item type. */
internal fun typeTitle(t: ItemType): String = when (t) {
    ItemType.LOGIN -> "Logins"
    ItemType.SSH_KEY -> "SSH keys"
    ItemType.PASSWORD -> "Passwords"
    ItemType.CARD -> "Cards"
    ItemType.IDENTITY -> "Identities"
    ItemType.NOTE -> "Secure notes"
}

/** The ids this server is known by: its connection id and both link ids. */
private fun ServerView.serverIds(): Set<String> =
    setOfNotNull(conn.id, linkId, conn.linkId)

/** A title for any item, resolved against this server's ids. */
fun titleOf(v: ServerView, i: VaultItem): String =
    ItemText.title(i, v.serverIds())

/** Tells apart items on this server that would otherwise share one title. */
fun apartOf(v: ServerView, list: List<VaultItem>): Map<String, String> =
    ItemText.apart(list, v.serverIds())

/**
 * A quick-copy button for details, a small tinted pill with an icon and a short
 * label that ends in an ellipsis instead of ever running off the screen.
 */
@Composable
internal fun CopyButton(copy: QuickCopy, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // Clip comes before background and clickable so the tint and the press ripple both follow the
    // rounded shape instead of the square bounds.
    Row(
        modifier
            .height(36.dp)
            .clip(shape)
            .background(Lp.cyan.copy(alpha = 0.12f))
            .border(1.dp, Lp.cyan.copy(alpha = 0.35f), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = "Copy the ${copy.label}" },
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's merged semantics already carries "Copy the ..." as its description, so the
        // icon stays silent rather than being read twice.
        Icon(copy.icon, contentDescription = null, tint = Lp.cyan, modifier = Modifier.size(16.dp))
        // No soft wrap and a single line keep the pill at its fixed 36dp height. Long labels are
        // cut with an ellipsis instead.
        Text(
            copy.short,
            color = Lp.strong,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** The one-tap copies worth offering for an item, by its kind. */
internal fun quickCopies(i: VaultItem): List<QuickCopy> = buildList {
    // Kinds not listed below (ROOT, COMPANY_KEY, DISK) fall to the else branch and offer their
    // secret as a password. Any kind can yield an empty list when its fields are empty.
    when (i.kind) {
        Kind.SPARE_KEY, Kind.SERVER_KEY, Kind.SSH_KEY ->
            if (i.secret.isNotEmpty()) add(QuickCopy(LpIcons.key, "private key", i.secret))
        Kind.RECORD, Kind.NOTE -> {
            // Notes take precedence over the secret. When both are empty, no text copy is offered.
            val text = i.notes.ifEmpty { i.secret }
            if (text.isNotEmpty()) add(QuickCopy(LpIcons.copy, "text", text))
        }
        Kind.LOGIN -> {
            if (i.username.isNotEmpty()) add(QuickCopy(LpIcons.user, "username", i.username))
            if (i.secret.isNotEmpty()) add(QuickCopy(LpIcons.key, "password", i.secret))
        }
        Kind.CARD -> {
            if (i.d("number").isNotEmpty()) add(QuickCopy(LpIcons.copy, "card number", i.d("number")))
            if (i.d("code").isNotEmpty()) add(QuickCopy(LpIcons.key, "security code", i.d("code")))
        }
        Kind.IDENTITY ->
            if (i.d("email").isNotEmpty()) add(QuickCopy(LpIcons.mail, "email", i.d("email")))
        else ->
            if (i.secret.isNotEmpty()) add(QuickCopy(LpIcons.key, "password", i.secret))
    }
}

/**
 * A small icon-only button in the app's calm style. This one carries no text,
 * so its label rides as a content description instead of on screen.
 */
@Composable
internal fun SmallIconButton(vector: ImageVector, label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier
            .size(36.dp)
            .clip(shape)
            .background(Lp.cyan.copy(alpha = 0.12f))
            .border(1.dp, Lp.cyan.copy(alpha = 0.35f), shape)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // This button shows no text, so the icon's description is the only spoken label besides
        // the click label.
        Icon(vector, contentDescription = label, tint = Lp.cyan, modifier = Modifier.size(18.dp))
    }
}

/**
 * Only items of this type that pass alive() are counted. Items that fail it are left out even
 * though they stay in items.
 */
internal fun ServerView.typeCount(t: ItemType): Int = items.count { it.type == t && alive(it) }

// Readable text of an item: its body field, else its notes, else its secret
// without the note prefix.
internal fun itemText(i: VaultItem): String {
    i.dataValue("body").takeIf { it.isNotEmpty() }?.let { return it }
    i.notes.takeIf { it.isNotEmpty() }?.let { return it }
    // The prefix is stripped only when present, so a secret without it comes back whole. A body or
    // notes value always wins over the secret, whatever the secret holds.
    if (i.secret.startsWith("spiral-note:")) return i.secret.removePrefix("spiral-note:")
    return i.secret
}
