/*
 * Draws the vault's item screens with Jetpack Compose: list rows and section headers, the
 * read-only detail page, the add and edit form, a password maker and strength check, the menu for
 * one item, and the bulk delete and move tools used while items are selected. The screens read
 * items, folders and selection from a ServerView and send navigation and changes through
 * VaultModel calls such as go, save, delete, deleteSelected and moveSelected. ItemMenu keeps no
 * open or confirm flag of its own. ItemRow and ItemScreen keep those flags in remembered state and
 * pass them in with their setters, along with a copy callback and what to do after a delete. Live
 * one-time codes re-read the clock once a second in a LaunchedEffect loop and compute the code
 * from that second on each recomposition.
 */
package org.zalvotix.vault.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.unit.dp
import java.security.SecureRandom
import java.util.Locale
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSheet
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing
import org.zalvotix.vault.core.Generator
import org.zalvotix.vault.core.ItemText
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.Totp
import org.zalvotix.vault.core.VaultItem

internal val NARROW_ROW: Dp = 420.dp

/** Icon for each item kind. */
fun kindIcon(k: Kind): ImageVector = when (k) {
    // The when has no else and lists every Kind, so a new Kind value will not compile until it
    // gets an icon here. ROOT and COMPANY_KEY share the key glyph, and the three key kinds below
    // share the terminal glyph.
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
    // No else branch here or in typeTitle, so a new ItemType value will not compile until it has
    // both a glyph and a section title.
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
    // Same 10 dp corners, 12% cyan fill and 35% cyan border as SmallIconButton, and 36 dp tall to
    // match that button's 36 dp square.
    val shape = RoundedCornerShape(10.dp)
    // mergeDescendants makes the whole pill one accessibility node that is read as "Copy the" plus
    // copy.label, while the screen shows copy.short. The icon below has a null description, so it
    // is not read a second time.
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
        Icon(copy.icon, contentDescription = null, tint = Lp.cyan, modifier = Modifier.size(16.dp))
        // softWrap off with maxLines 1 keeps the pill at one fixed height, and text that is too
        // long is cut with an ellipsis.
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
    // Entries are added in display order, and each only when its value is non-empty, so an item
    // can yield an empty list. The else branch covers ROOT, COMPANY_KEY and DISK, the Kind values
    // not named above, as the exhaustive kindIcon shows.
    when (i.kind) {
        Kind.SPARE_KEY, Kind.SERVER_KEY, Kind.SSH_KEY ->
            if (i.secret.isNotEmpty()) add(QuickCopy(LpIcons.key, "private key", i.secret))
        Kind.RECORD, Kind.NOTE -> {
            // The notes are copied, and the secret is used instead when the notes are empty, so
            // text in either gives one "text" entry.
            val text = i.notes.ifEmpty { i.secret }
            if (text.isNotEmpty()) add(QuickCopy(LpIcons.copy, "text", text))
        }
        Kind.LOGIN -> {
            if (i.username.isNotEmpty()) add(QuickCopy(LpIcons.user, "username", i.username))
            if (i.secret.isNotEmpty()) add(QuickCopy(LpIcons.key, "password", i.secret))
        }
        Kind.CARD -> {
            // A card yields 0, 1 or 2 entries: the "number" value first, then the "code" value,
            // each only when non-empty.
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
    // The label is used twice, as onClickLabel for the action and as the icon's content
    // description, so a screen reader has a name for a button that shows no text.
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
        Icon(vector, contentDescription = label, tint = Lp.cyan, modifier = Modifier.size(18.dp))
    }
}

/** Below this width a field box stacks its label over its value. */
private val PHONE_WIDTH = 600.dp

/**
 * Counts only items whose kind belongs to type t and that are not retired. Example: three logins
 * with one retired give 2 for ItemType.LOGIN.
 */
internal fun ServerView.typeCount(t: ItemType): Int = items.count { it.kind.type == t && alive(it) }

/** An item still in use: not marked as no longer used. */
internal fun alive(i: VaultItem): Boolean = !i.retired

// Readable text of an item: its body field, else its notes, else its secret
// without the note prefix.
internal fun itemText(i: VaultItem): String {
    // The first non-empty value wins, checked as body, then notes, then secret. Example: no body,
    // empty notes and secret "spiral-note:Gate code" give "Gate code". A secret without that
    // prefix comes back unchanged, and when all three are empty the result is an empty string.
    i.d("body").takeIf { it.isNotEmpty() }?.let { return it }
    i.notes.takeIf { it.isNotEmpty() }?.let { return it }
    if (i.secret.startsWith("spiral-note:")) return i.secret.removePrefix("spiral-note:")
    return i.secret
}

/**
 * Live TOTP code chip that refreshes every second and shows the seconds left; tapping it passes
 * the current code to [onClick]. Renders nothing when [code] can't be parsed.
 */
@Composable
internal fun CodeChip(
    code: String,
    onClick: (String) -> Unit,
) {
    // Totp.parse runs again only when code changes. A null result returns before any clock state
    // or effect is set up, so nothing is drawn.
    val totp = remember(code) { Totp.parse(code) } ?: return
    // Seconds since the epoch, held in state so that each write recomposes the chip with a fresh
    // code.
    val seconds =
        remember {
            androidx.compose.runtime.mutableStateOf(
                System.currentTimeMillis() / 1000,
            )
        }
    // The effect is keyed on code, so a new code cancels the old loop and starts another. The loop
    // ends when the chip leaves the composition and its coroutine is cancelled during delay.
    LaunchedEffect(code) {
        while (true) {
            seconds.value = System.currentTimeMillis() / 1000
            delay(1_000)
        }
    }
    val now = seconds.value
    // The code and the countdown both come from the same now value, so they match within one
    // composition.
    val c = totp.code(now)
    val left = totp.secondsLeft(now)
    // The code is split into two halves with a space, so "123456" shows as "123 456". Five seconds
    // or fewer left turns the chip amber. A tap passes the code computed in this composition.
    org.zalvotix.admin.ui.MetaChip(
        text =
            "${
                c.chunked(c.length / 2)
                    .joinToString(" ")
            } · ${left}s",
        icon = LpIcons.clock,
        tone = if (left <= 5) Lp.amber else Lp.cyan,
        onClick = { onClick(c) },
    )
}

/**
 * Joins the title, type word, system fact, user name, sites, type name, custom field names and
 * notes into one lowercase string and looks for q in it. Because contains is case-sensitive, q
 * must already be lowercase, and an empty q matches every item. Field values and the secret are
 * not searched, only field names.
 */
fun itemMatches(v: ServerView, i: VaultItem, q: String): Boolean {
    val blob = (titleOf(v, i) + " " + SystemNames.typeWord(i) + " "
        + (SystemNames.fact(i) ?: "") + " " + i.username + " "
        + i.sites.joinToString(" ") + " " + i.kind.type.one + " "
        + i.fields.joinToString(" ") { it.name } + " " + i.notes).lowercase(Locale.ROOT)
    return blob.contains(q)
}

/** Section header with a count on the right; tappable with a check when [checked] is given. */
@Composable
internal fun GroupTitle(text: String, count: Int, icon: ImageVector? = null,
                        checked: Boolean? = null, onToggle: () -> Unit = {}) {
    // clickable comes before fillMaxWidth and padding, so the tap area spans the whole width
    // including the padding. A null checked leaves a plain header with no tap target.
    Row(
        (if (checked != null) Modifier.clickable(onClick = onToggle) else Modifier)
            .fillMaxWidth()
            .padding(start = 2.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),

        ) {
        if (checked != null) RoundCheck(checked)
        if (icon != null) {
            Icon(
                icon, null, modifier = Modifier.size(14.dp),
                tint = Lp.faint
            )
        }
        // weight(1f) gives the title the space left after the check and icon, which pushes the
        // count to the right edge.
        Text(
            text.uppercase(Locale.ROOT), Modifier.weight(1f),
            color = Lp.faint,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            count.toString(), color = Lp.faint,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * One list row for item i. The options-menu and delete-confirm flags are remembered here and
 * handed to ItemMenu with their setters. Its deleted callback is empty, so a delete started from a
 * row does not navigate. A tap opens the item, or toggles it while selecting. A long press starts
 * selection with this item and does nothing if selection is already on.
 */
@Composable
internal fun ItemRow(
    m: VaultModel,
    v: ServerView,
    i: VaultItem,
    selected: Boolean,
    copy: (String, VaultItem, String) -> Unit,
    apart: String? = null
) {
    val waiting = v.vault.isWaiting(i.id)
    val menuOpen = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    ItemMenu(
        m, v, i, menuOpen.value, { menuOpen.value = false },
        confirm.value, { confirm.value = it }, copy, {}
    )
    // Read during composition, so the click lambdas use the selection mode from the latest
    // composition.
    val selecting = v.selecting
    EntryBox(
        selected,
        Modifier.combinedClickable(
            onClick = {
                if (selecting) m.toggleSelected(v, i.id)
                else m.go(Screen.Item(v.conn.id, i.id))
            },
            onLongClick = { if (!selecting) m.startSelect(v, i.id) }
        )
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // ItemRowContent returns a composable that is called at once with this
            // BoxWithConstraints scope as its argument, and it gets the same menuOpen state that
            // drives ItemMenu above.
            ItemRowContent(i, waiting, apart, copy, selecting, v, m, menuOpen)(this)
        }
    }
}

/** True when every word, measured on its own, is no wider than [maxWidth]. */
@Composable
private fun wordsFit(text: String, style: TextStyle, maxWidth: Int): Boolean {
    // Splits on spaces and line breaks and measures each piece on one line. The result is cached
    // until text, style or width changes, so measuring does not repeat on each recomposition.
    // Empty pieces, such as those from two spaces in a row, measure 0 wide and pass.
    val measurer = rememberTextMeasurer()
    return remember(text, style, maxWidth) {
        text.split(' ', '\n').all {
            measurer.measure(it, style, softWrap = false, maxLines = 1).size.width <= maxWidth
        }
    }
}

/**
 * Wraps at whole words whenever the field is no narrower than the widest word;
 * otherwise one line ending in ….
 */
@Composable
fun WholeWords(
    text: String,
    style: TextStyle,
    color: Color,
    maxLines: Int,
    modifier: Modifier = Modifier
) = BoxWithConstraints(modifier) {
    // constraints.maxWidth is in pixels, the same unit as the widths the text measurer returns.
    val soft = wordsFit(text, style, constraints.maxWidth)

    // Wrapping is allowed only when no word would have to be broken; otherwise the text shows on
    // one line with an ellipsis. Example: in a 100 px box, one word 140 px wide forces a single
    // line even if every other word is short.
    Text(
        text = text,
        style = style,
        color = color,
        softWrap = soft,
        maxLines = if (soft) maxLines else 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Shows an address whole and selectable on one line in [style] when it fits, otherwise in
 * bodySmall with the same font family. When it fits in neither, it falls back to [OneLine]
 * in bodySmall, cut in the middle with ….
 */
@Composable
fun AddressLine(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) =
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The smaller fallback style keeps the caller's font family, so a monospace address stays
        // monospace when it shrinks.
        val small = MaterialTheme.typography.bodySmall.copy(fontFamily = style.fontFamily)
        val measurer = rememberTextMeasurer()
        val width = constraints.maxWidth

        // style is tried before small, so the larger style wins whenever it fits, and null means
        // neither fits on one line at this width. The choice is recomputed only when text, either
        // style or the width changes.
        val fit = remember(text, style, small, width) {
            listOf(style, small).firstOrNull {
                measurer.measure(text, it, softWrap = false, maxLines = 1).size.width <= width
            }
        }

        // The SelectionContainer wraps only the text that fits whole.
        if (fit != null) SelectionContainer { Text(text = text, color = color, style = fit) }
        else OneLine(text, small, color)
    }

/**
 * A labeled field inside the detail view — holds the decrypted plaintext (passed in), plus an
 * eye toggle to reveal/hide a `secret` value (default hidden) and a copy button. Never fetches
 * anything; it just renders what it's given.
 */
@Composable
internal fun FieldBox(
    label: String,
    value: String,
    secret: Boolean = false,
    mono: Boolean = false,
    copy: ((String) -> Unit)? = null,
    enabled: Boolean = false,
) {
    // The reveal flag belongs to this field instance and starts hidden each time the field enters
    // composition. It is not shared with other fields.
    var shown by remember { mutableStateOf(false) }
    EntryBox(enabled = enabled) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Narrow (phone) → stack the label and the value+icons row vertically.
            // Wide (desktop) → side-by-side arrangement.
            val stacked = maxWidth < PHONE_WIDTH
            if (stacked) {
                Column {
                    Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        SelectionContainer(Modifier.weight(1f)) {
                            // The mask is a fixed run of dots whatever the value's length, so it
                            // does not show how long the secret is. The stacked layout caps the
                            // value at two lines with an ellipsis; the wide layout below has no
                            // cap.
                            Text(
                                if (secret && !shown) "•••••••••••••" else value,
                                color = Lp.ink,
                                fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        if (secret) {
                            IconButton(onClick = { shown = !shown }) {
                                Icon(
                                    if (shown) LpIcons.eyeOff else LpIcons.eye,
                                    contentDescription = if (shown) "Hide" else "Show",
                                    tint = Lp.muted,
                                )
                            }
                        }
                        if (copy != null) {
                            // Copy passes the real value, even while it is masked on screen, in
                            // both layouts.
                            IconButton(onClick = { copy(value) }) {
                                Icon(LpIcons.copy, contentDescription = "Copy", tint = Lp.muted)
                            }
                        }
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                        SelectionContainer {
                            Text(
                                if (secret && !shown) "•••••••••••••" else value,
                                color = Lp.ink,
                                fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
                            )
                        }
                    }
                    if (secret) {
                        IconButton(onClick = { shown = !shown }) {
                            Icon(
                                if (shown) LpIcons.eyeOff else LpIcons.eye,
                                contentDescription = if (shown) "Hide" else "Show",
                                tint = Lp.muted,
                            )
                        }
                    }
                    if (copy != null) {
                        IconButton(onClick = { copy(value) }) {
                            Icon(LpIcons.copy, contentDescription = "Copy", tint = Lp.muted)
                        }
                    }
                }
            }
        }
    }
}

/** A long-text block with a label above it. */
@Composable
internal fun NoteBox(label: String, text: String, enabled: Boolean) {
    // The text has no line limit or mask, so a long note shows in full and can be selected.
    EntryBox(enabled = enabled) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            SelectionContainer { Text(text, color = Lp.ink) }
        }
    }
}

/**
 * Detail page for one item on server v, looked up by itemId in v.items. It remembers the copied
 * notice, the delete-confirm flag and the menu flag. The first two are passed as state objects to
 * the card content, and all three drive ItemMenu. A confirmed delete goes back to the server
 * screen.
 */
@Composable
fun ItemScreen(m: VaultModel, v: ServerView, itemId: String) {
    val item = v.items.firstOrNull { it.id == itemId }
    // The item may no longer be on the server, for example after a delete. Navigation is a side
    // effect, so it runs in a LaunchedEffect instead of during composition, and nothing else is
    // drawn.
    if (item == null) {
        LaunchedEffect(Unit) { m.go(Screen.Server(v.conn.id)) }
        return
    }
    // Kept as a MutableState object, not only as a delegate, because the card content takes the
    // state itself.
    val copiedState = remember { mutableStateOf<String?>(null) }
    var copied by copiedState
    // The copied notice clears itself after a short while.
    LaunchedEffect(copied) { if (copied != null) { delay(2200); copied = null } }
    val confirmState = remember { mutableStateOf(false) }
    var confirmDelete by confirmState
    var menuOpen by remember { mutableStateOf(false) }

    // Only shared items (non-empty orgId) look for a shared folder, taking the first shared row
    // whose items contain this id. runCatching turns any failure of that lookup into null, so the
    // page still draws. The value is recomputed when the item list changes.
    val folderName = remember(v.items, item.id) {
        if (item.orgId.isEmpty()) null
        else runCatching { m.sharing.of(v).sharedRows().firstOrNull { item.id in it.items }?.folder?.name }.getOrNull()
    }
    val group = SystemNames.groupOf(item)
    // The parent label is chosen in this order: the system group title, then the item's own folder
    // name, then the shared folder name, then "Your items". Example: an unshared item in the
    // folder "Work" with no group shows "Work".
    val parent = group?.title ?: v.vault.folders()[item.folderId] ?: folderName ?: "Your items"

    VaultPage(
        parent = parent, title = v.name, titleIcon = kindIcon(item.kind),
        onTitleClick = { navigateToServerFromItem(m, v) },
        actions = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The star saves a copy of the item with the favourite flag flipped, and its label
                // names what the next tap will do.
                HeaderIconButton(LpIcons.star, if (item.favorite) "Remove from favourites" else "Make it a favourite",
                    onClick = { m.save(v, item.copy(favorite = !item.favorite)) })
                HeaderIconButton(LpIcons.edit, "Edit",
                    onClick = { m.go(Screen.EditItem(v.conn.id, item.id, item.kind)) })
                HeaderIconButton(LpIcons.moreH, "More for this item",
                    onClick = { menuOpen = true })
            }
        },
        maxWidth = 560.dp,
    ) {
        VCard { with(ItemScreenCardContent(item, v, m, copiedState, confirmState)) { invoke() } }
        // The second card appears only when the item has a ref or a was value.
        if (item.ref.isNotEmpty() || item.was.isNotEmpty()) VCard { DetailsSection(item) }
    }

    // Copies from the menu go to the platform clipboard and set the notice, which the effect above
    // clears after 2200 ms; the item argument is not needed here. After a confirmed delete the
    // page returns to the server screen.
    ItemMenu(m, v, item, menuOpen, { menuOpen = false }, confirmDelete, { d -> confirmDelete = d },
        copy = { what, _, text -> m.platform.copy(text); copied = "Copied the $what" },
        deleted = { navigateToServerFromItem(m, v) })
}

/**
 * Builds a copy callback for one named value: it copies to the platform and sets state to "Copied
 * the" plus s. The state is typed MutableState<in String>, so a MutableState<String?> such as
 * ItemScreen's notice fits, because String? is a supertype of String.
 */
fun copyAction(model: VaultModel, state: MutableState<in String>, s: String): (String) -> Unit =
    { value ->
        model.platform.copy(value)
        state.value = "Copied the $s"
    }

/**
 * Goes to the server screen for the view's connection id, the same target navigateToServerFromRow
 * uses.
 */
private fun navigateToServerFromItem(model: VaultModel, view: ServerView) {
    model.go(Screen.Server(view.conn.id))
}

private fun navigateToServerFromRow(model: VaultModel, view: ServerView) {
    model.go(Screen.Server(view.conn.id))
}

/**
 * A one-time code that refreshes every second with a countdown to the next change.
 */
@Composable
fun LiveCodeRow(secret: String, copy: (String) -> Unit) {
    // Unlike CodeChip, a key that does not parse shows a warning instead of drawing nothing.
    val totp = remember(secret) { Totp.parse(secret) }
    if (totp == null) {
        Warn("The saved authenticator key can't be read.")
        return
    }
    var time by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // The effect is keyed on secret, so a new key restarts the one-second loop. Each tick writes
    // time, and the code and countdown below are recomputed from it.
    LaunchedEffect(secret) {
        while (true) {
            time = System.currentTimeMillis() / 1000
            delay(1_000)
        }
    }
    val code = totp.code(time)
    val left = totp.secondsLeft(time)
    EntryBox(false, Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("One-time code", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                // The code is split into halves for reading, so "123456" shows as "123 456".
                Text(
                    code.chunked(code.length / 2).joinToString(" "),
                    style = MaterialTheme.typography.titleMedium,
                    color = Lp.strong,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // Amber for the last five seconds and cyan otherwise, the same as CodeChip.
            MetaChip(
                "changes in ${left} s",
                LpIcons.clock,
                if (left <= 5) Lp.amber else Lp.cyan,
            )
            // Copies the code computed in this composition, which is the one on screen.
            SmallIconButton(LpIcons.copy, "Copy the one-time code") { copy(code) }
        }
    }
}

/** Screen to add an item to server [v], or to change the item with [itemId]. */
@Composable
fun EditItemScreen(m: VaultModel, v: ServerView, itemId: String?, startKind: Kind) {
    // editing is null both for a new item and for an id that is not on the server. The check below
    // tells the two apart by whether itemId was given.
    val editing = v.items.firstOrNull { it.id == itemId }
    if (itemId != null && editing == null) {
        // No item with this id on the server: go back to the server screen.
        LaunchedEffect(Unit) {
            m.go(Screen.Server(v.conn.id))
        }
        return
    }
    // The kind comes from the item when editing, otherwise from startKind, and it survives
    // recomposition. kindState is handed to the kind picker, which only a new item shows.
    val kindState = remember { mutableStateOf(editing?.kind ?: startKind) }
    val kind by kindState
    val menu = remember { mutableStateOf(false) }
    // A new ItemForm is made whenever kind changes, so text typed for one kind is dropped when the
    // kind is switched. The form is filled from the edited item only when the kinds match, which
    // holds for every edit because an existing item has no kind picker.
    val form = remember(kind) { ItemForm(kind, editing.takeIf { it?.kind == kind }) }
    // back goes to the item's page after an edit and to the server page after an add.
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
        else "${kind.title} · ${v.name}",
        if (editing == null) LpIcons.plus else LpIcons.edit,
        back,
    ) {
        VCard {
            // Only a new item picks its kind.
            if (editing == null) EntryBox(false, Modifier.clickable { menu.value = true }) { EditItemEntryContent(kindState, menu)(this) }
            LpField("Name", form.name, { form.name = it })
            if (kind == Kind.LOGIN) {
                LpField("User name", form.username, { form.username = it })
                // Only the first site field is labelled "Website"; later ones have an empty label.
                // RemoveSiteButton shows only while there are two or more sites, so one site field
                // always stays.
                form.sites.forEachIndexed { n, site ->
                    LpField(if (n == 0) "Website" else "", site, { form.sites[n] = it })
                    if (form.sites.size > 1) RemoveSiteButton(form, n)
                }
            }
            // Notes have no secret field. Every other kind gets one, labelled with the kind's
            // title.
            if (kind != Kind.NOTE) PasswordField(form.secret, kind.title, { form.secret = it }, m)
            if (kind == Kind.LOGIN) {
                // Only logins take a 2-step key, and form.badKey decides whether the error text
                // shows under it.
                LpField("2-step key", form.totp, { form.totp = it },
                    error = if (form.badKey) "This isn't a 2-step key." else null)
            }
            form.fields.forEachIndexed { n, f -> FieldEntryBox(f, form, n) }
            LpField("Note", form.notes, { form.notes = it }, singleLine = false, minLines = 3)
            FolderPick(m, v, form)
            ButtonRow(listOf(
                Btn("Save", LpIcons.check, PillStyle.POSITIVE, form.valid) {
                    m.save(v, form.toItem(editing))
                    back()
                }.spin(m, "Saving…"),
            ))
        }
    }
}

// Folder field of the item form: shows the chosen folder and opens a sheet to pick one or make a new one.
@Composable
fun FolderPick(model: VaultModel, view: ServerView, form: ItemForm) {
    // folderTick is part of the key, so a newly made folder appears in the list even when the item
    // list itself has not changed.
    val folders = remember(view.items, view.folderTick) { view.vault.folders() }
    var open by remember { mutableStateOf(false) }
    var making by remember { mutableStateOf(false) }
    EntryBox(
        modifier = Modifier.clickable { open = true },
        accent = false,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                LpIcons.folder,
                contentDescription = null,
                tint = Lp.cyan,
                modifier = Modifier.size(22.dp),
            )
            // Any id not in the map shows "No folder". Choosing "No folder" stores an empty id.
            Text(
                folders[form.folderId] ?: "No folder",
                color = Lp.strong,
                modifier = Modifier.weight(1f),
            )
            Icon(LpIcons.chevronDown, contentDescription = null, tint = Lp.cyan)
        }
        if (open) {
            // "No folder" first, then the sorted folders, then "New folder…".
            val options =
                listOf(
                    MenuItem(LpIcons.folder, "No folder", "Keep it with the loose items") {
                        form.folderId = ""
                    },
                ) +
                    folders.entries
                        .sortedBy { it.value.lowercase(Locale.ROOT) }
                        .map { (id, name) ->
                            MenuItem(LpIcons.folder, name) { form.folderId = id }
                        } +
                    listOf(
                        MenuItem(LpIcons.plus, "New folder…", "Make a folder and put it there") {
                            making = true
                        },
                    )
            OptionsSheet("Folder", null, options, close = { open = false })
        }
    }
    // The name dialog is drawn outside the entry box and does not depend on open. Both cancel and
    // confirm hide it first.
    if (making) {
        FolderNameDialog("New folder", "Make folder", "", { making = false }) { name ->
            making = false
            // The new folder becomes the form's choice only when createFolder calls back with its
            // id; until then folderId keeps its old value.
            model.createFolder(view, name) { id -> form.folderId = id }
        }
    }
}

/** Read-only row showing a label with a Yes/No chip. */
@Composable
internal fun YesNoBox(label: String, on: Boolean, enabled: Boolean) = EntryBox(enabled) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = Lp.faint, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f))
        MetaChip(if (on) "Yes" else "No", if (on) LpIcons.check else LpIcons.x,
            if (on) Lp.green else Lp.muted)
    }
}

/**
 * Secret input for the item form plus the password maker. Taking a made password writes it through
 * onChange and closes the maker. The maker's copy goes straight to the platform clipboard.
 */
@Composable
private fun PasswordField(value: String, label: String, onChange: (String) -> Unit, model: VaultModel) {
    // The maker starts open only when Preview.makerOpen is set.
    var making by remember { mutableStateOf(Preview.makerOpen) }
    LpField(label, value, onChange, secret = true)
    if (!making) {
        ButtonRow(listOf(Btn("Make a password", LpIcons.dice) { making = true }))
    } else {
        // Picking a generated password applies it and closes the maker.
        PasswordMaker(
            { onChange(it); making = false },
            { making = false },
            model.platform::copy
        )
    }
}

/** Password generator panel: characters or words mode; the result is rebuilt when an option
 * changes or when a new one is asked for. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PasswordMaker(use: (String) -> Unit, close: () -> Unit, copy: (String) -> Unit) {
    val words = remember{ mutableStateOf(false) }
    val length = remember{ mutableStateOf(20f) }
    val count = remember{ mutableStateOf(5f) }
    val upper = remember{ mutableStateOf(true) }
    val lower = remember{ mutableStateOf(true) }
    val digits = remember{ mutableStateOf(true) }
    val symbols = remember{ mutableStateOf(false) }
    val capitals = remember{ mutableStateOf(false) }
    val number = remember{ mutableStateOf(false) }
    val menu = remember{ mutableStateOf(false) }
    val again = remember{ mutableStateOf(0) }
    // The password is rebuilt whenever one of these keys changes. Length and count are keyed as
    // whole numbers, so dragging the slider within one integer, say from 20.2 to 20.8, keeps the
    // same password. With the options unchanged, bumping again is the only way to get a new value.
    val made = remember(words.value, length.value.toInt(), count.value.toInt(), upper.value, lower.value, digits.value, symbols.value, capitals.value, number.value, again.value){
        // Words mode passes the word count, a "-" separator and the capitals and number flags.
        // Characters mode passes the length and the four character-set flags.
        if (words.value) Generator.words(count.value.toInt(), "-", capitals.value, number.value)
        else Generator.characters(length.value.toInt(), upper.value, lower.value, digits.value, symbols.value)
    }
    EntryBox{
        Column(verticalArrangement=Arrangement.spacedBy(Spacing.rowGap)){
            Text("Make a password", color=Lp.strong, fontWeight=FontWeight.SemiBold)
            // Mode picker: characters or words.
            EntryBox(false, Modifier.clickable{ menu.value=true }, false){
                Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(8.dp)){
                    Text(if (words.value) "Words" else "Characters", color=Lp.strong, modifier=Modifier.weight(1f))
                    Icon(LpIcons.chevron, null, tint=Lp.faint, modifier=Modifier.size(16.dp))
                }
                EntryMenu(open=menu.value, onDismiss={ menu.value=false }){
                    EntryMenuItem(current=!words.value, onClick={ words.value=false; menu.value=false }){ Text("Characters") }
                    EntryMenuItem(current=words.value, onClick={ words.value=true; menu.value=false }){ Text("Words") }
                }
            }
            // The value is read-only here. Its trailing button increments again, which forces a
            // new value through the remember keys above.
            LpField("", made, onChange={}, editable=false, icon=LpIcons.key, trailing={ IconButton({ again.value++ }){ Icon(LpIcons.eye, null, tint=Lp.cyan, modifier=Modifier.size(18.dp)) } })
            if (!words.value){
                Text("Length ${length.value.toInt()}", color=Lp.faint, style=MaterialTheme.typography.bodySmall)
                // The slider moves freely from 8 to 64, and the label shows only the whole-number
                // part.
                Slider(length.value, { length.value=it }, valueRange=8f..64f, colors=SliderDefaults.colors(thumbColor=Lp.cyan, activeTrackColor=Lp.cyan))
                FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalArrangement=Arrangement.spacedBy(8.dp)){
                    Toggle("A–Z", upper.value){ upper.value=it }
                    Toggle("a–z", lower.value){ lower.value=it }
                    Toggle("0–9", digits.value){ digits.value=it }
                    Toggle("!@#", symbols.value){ symbols.value=it }
                }
            } else {
                Text("${count.value.toInt()} words", color=Lp.faint, style=MaterialTheme.typography.bodySmall)
                // steps = 6 puts six stops between 3 and 10, so the thumb lands only on the eight
                // whole counts from 3 to 10.
                Slider(count.value, { count.value=it }, valueRange=3f..10f, steps=6, colors=SliderDefaults.colors(thumbColor=Lp.cyan, activeTrackColor=Lp.cyan))
                FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalArrangement=Arrangement.spacedBy(8.dp)){
                    Toggle("Capitals", capitals.value){ capitals.value=it }
                    Toggle("A number", number.value){ number.value=it }
                }
            }
            // Copy and Use it both act on the value on screen. Use it leaves closing to the
            // caller, and PasswordField's handler closes the maker.
            ButtonRow(listOf(Btn("Copy", LpIcons.copy, onClick={ copy(made) }), Btn("Use it", LpIcons.check, PillStyle.POSITIVE, onClick={ use(made) })))
            ButtonRow(listOf(Btn("Close", LpIcons.x, onClick=close)))
        }
    }
}

/** A generated password, plus what was asked for. */
internal data class Generated(
    val value: String,
    val letters: Int,
    val words: Int,
    val lower: Boolean,
    val upper: Boolean,
    val digits: Boolean,
    val symbols: Boolean,
    val avoid: Boolean,
    val seed: Int,
)

/**
 * Word list Gen draws from, one word per draw, and the same word can be picked more than once.
 */
private val LW = listOf(
    "water", "tree", "stone", "cloud", "river", "light", "paper", "flame", "music", "ocean",
    "honest", "quiet", "bright", "gentle", "silver", "golden", "hidden", "simple", "honey", "apple",
    "table", "chair", "door", "key", "box", "book", "phone", "card", "bird", "fish", "cat", "dog",
    "horse", "wolf", "snow", "rain", "wind", "fire", "earth", "storm", "sun", "moon", "star", "sky",
    "ship", "boat", "road", "train", "plane", "boot", "glove", "hat", "coat", "dress", "shirt", "hand",
    "foot", "head", "heart", "eye", "ear", "nose", "mouth", "tooth", "hair", "bone", "blood", "town",
    "city", "home", "farm", "barn", "shop", "bank", "school", "church", "tower", "bridge", "gate", "wall",
    "stair", "floor", "roof", "window",
)

/**
 * Generate a password.
 */
internal fun Gen(
    letters: Int, words: Int,
    lower: Boolean, upper: Boolean, digits: Boolean, symbols: Boolean, avoid: Boolean,
    seed: Int,
): Generated {
    /**
     * A new SecureRandom is made on each call. seed is copied into the result but does not feed
     * the random source.
     */
    val random: Random = SecureRandom().asKotlinRandom()
    /**
     * Any positive words count selects words mode, and letters then plays no part in the value.
     */
    val value = if (words > 0) {
        val picked = (0 until words).map { LW[random.nextInt(LW.size)] }
        // With digits on, every word is capitalised and the last one gets a two-digit number,
        // since 10 + nextInt(90) spans 10 to 99. Example for words = 3: "Cloud-Boat-Silver47".
        // With digits off the words stay lowercase.
        if (digits) picked.mapIndexed { i, w ->
            if (i == picked.lastIndex) w.replaceFirstChar { it.uppercase() } + (10 + random.nextInt(90))
            else w.replaceFirstChar { it.uppercase() }
        }.joinToString("-")
        else picked.joinToString("-")
    } else {
        var lc = "abcdefghijklmnopqrstuvwxyz"
        var uc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        var dg = "0123456789"
        // avoid removes i, l and o from the lowercase set and 0 and 1 from the digits, leaving 23
        // letters and 8 digits. The uppercase set and the symbols contain none of those
        // characters, so they stay as they are.
        if (avoid) for (bad in "ilo01") { lc = lc.replace(bad.toString(), ""); uc = uc.replace(bad.toString(), ""); dg = dg.replace(bad.toString(), "") }
        val sym = "!@#%^&*+=?-_"
        val out = StringBuilder()
        // Each enabled set first gets a fixed share, rounded down: a third of letters each for
        // lowercase and uppercase, a sixth each for digits and symbols. Example with letters = 20:
        // 6 + 6 + 3 + 3 = 18, and the loop below draws the last 2 from the pool of all enabled
        // sets. The shares never add up to more than letters.
        if (lower) repeat(letters / 3) { out.append(lc[random.nextInt(lc.length)]) }
        if (upper) repeat(letters / 3) { out.append(uc[random.nextInt(uc.length)]) }
        if (digits) repeat(letters / 6) { out.append(dg[random.nextInt(dg.length)]) }
        if (symbols) repeat(letters / 6) { out.append(sym[random.nextInt(sym.length)]) }
        // The pool holds only the enabled sets, so at least one set must be on whenever letters is
        // above zero, or the fill loop has no character to draw.
        val pool = (if (lower) lc else "") + (if (upper) uc else "") + (if (digits) dg else "") + (if (symbols) sym else "")
        while (out.length < letters) out.append(pool[random.nextInt(pool.length)])
        // Shuffling mixes in the guaranteed characters, which were appended grouped by set.
        out.toString().toCharArray().toList().shuffled(random).joinToString("")
    }
    return Generated(value, letters, words, lower, upper, digits, symbols, avoid, seed)
}

/** How strong a password that looks at, and why. */
internal data class Strength(val label: String, val why: String)

/**
 * Rules are tried from top to bottom, so a password shorter than 10 is very weak whatever else it
 * has. Example: "Cloud-Boat-Silver47" is 19 long and misses the words rule, which needs 20, but
 * with 4 kinds it is strong by the next rule. "Abcdef123456" is 12 long with 3 kinds, so it is
 * fair. "abcdefghijkl" has only 1 kind, so it is weak.
 */
internal fun assess(password: String): Strength {
    val n = password.length
    val len = n
    /**
     * There are at most four kinds: lowercase, uppercase, digit, and anything else, which makes
     * hyphens and spaces count as the fourth kind.
     */
    val kinds = listOf(password.any { it.isLowerCase() }, password.any { it.isUpperCase() },
        password.any { it.isDigit() }, password.any { !it.isLetterOrDigit() }).count { it }
    /**
     * Because && binds tighter than ||, this is true for any hyphen, or when the text has both "
     * or " and "password".
     */
    val words = password.contains("-") || password.contains(" or ") && password.lowercase().contains("password")
    return when {
        len < 10 -> Strength("very weak", "Shorter than the minimum ths view asks for.")
        words && len >= 20 -> Strength("strong", "Built from words, ${len} characters long. The kind that is easy " +
            "to remember and still takes years to crack, because the count of words is what gives it its length here.")
        len >= 16 && kinds >= 3 -> Strength("strong", "$len characters drawn from $kinds kinds of character.")
        len >= 12 && kinds >= 2 -> Strength("fair", "$len characters, but $kinds ${if (kinds == 1) "kind" else "kinds"} " +
            "of character. Real, if reached third.")
        else -> Strength("weak", "$len characters drawn from only $kinds ${if (kinds == 1) "kind" else "kinds"} of " +
            "character. Try at least 16 of three or more kinds.")
    }
}

/**
 * A chip with a green check while on and no icon while off. Each tap reports the opposite of
 * checked and leaves the state to the caller.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    MetaChip(
        label,
        if (checked) LpIcons.check else null,
        tint = if (checked) Lp.green else Lp.faint,
        onClick = { onToggle(!checked) },
    )
}

/**
 * Options sheet, share dialog and delete confirm for one item. The sheet and the confirm follow
 * the caller's flags and close through closeMenu and setConfirm. Only the share dialog's flag
 * lives here, and it resets when the item id changes.
 */
@Composable
fun ItemMenu(
    m: VaultModel,
    v: ServerView,
    i: VaultItem,
    showOptions: Boolean,
    closeMenu: () -> Unit,
    showDelete: Boolean,
    setConfirm: (Boolean) -> Unit,
    copy: (String, VaultItem, String) -> Unit,
    deleted: () -> Unit,
) {
    var sharing by remember(i.id) { mutableStateOf(false) }

    // Options
    if (showOptions) {
        OptionsSheet(
            title = titleOf(v, i),
            subtitle = i.kind.type.one.replaceFirstChar { c -> c.uppercase() },
            items = buildList {
                add(MenuItem(LpIcons.edit, "Edit", "Change what is saved") {
                    m.go(Screen.EditItem(v.conn.id, i.id, i.kind))
                })
                add(MenuItem(LpIcons.star, if (i.favorite) "Remove from favourites" else "Make it a favourite",
                    "Favourites are listed first") {
                    m.save(v, i.copy(favorite = !i.favorite))
                })
                // Copy entries follow quickCopies order, and each passes its label, the item and
                // the value to copy.
                quickCopies(i).forEach { q ->
                    add(MenuItem(q.icon, "Copy the ${q.label}", null) { copy(q.label, i, q.value) })
                }
                // The share entry opens ShareItemDialog, and its wording depends on whether the
                // item already has an orgId.
                add(MenuItem(LpIcons.users,
                    if (i.orgId.isEmpty()) "Share\u2026" else "Shared folders\u2026",
                    if (i.orgId.isEmpty()) "Share it with people on ${v.name}" else "Which shared folders it is in") {
                    sharing = true
                })
                // A shared item can only be deleted by whoever runs its share.
                val canDelete = i.orgId.isEmpty() || v.vault.runs(i.orgId)
                // Delete is disabled while the model is busy, or when the item is shared and this
                // vault does not run its share. The subtitle says which case applies.
                add(MenuItem(LpIcons.trash, "Delete",
                    if (!canDelete) "It is shared with you, so only whoever runs the share can delete it."
                    else if (i.orgId.isNotEmpty()) "Everyone it is shared with loses it too. This can't be undone."
                    else "Remove it from ${v.name}. This can't be undone.",
                    true, !m.busy && canDelete) { setConfirm(true) })
            },
            close = closeMenu,
        )
    }

    if (sharing) {
        ShareItemDialog(m, v, i) { sharing = false }
    }
    // The body has a stronger warning for items whose kind is a server item.
    if (showDelete) {
        // On confirm the dialog is hidden first, then the delete is called, and only then does
        // deleted run, so a caller that navigates away does so after the delete has been
        // requested.
        ConfirmDialog(
            title = "Delete ${titleOf(v, i)}?",
            body = if (i.kind.isServerItem) {
                "ZalvoTix made this for ${v.name}. Deleting it here can't be " +
                    "undone and the ZalvoTix app will no longer find it."
            } else {
                "It is removed from your vault on ${v.name}. This can't be undone."
            },
            confirmLabel = "Delete",
            onConfirm = {
                setConfirm(false)
                m.delete(v, i.id)
                deleted()
            },
            onDismiss = { setConfirm(false) },
        )
    }
}

// Circular check marker.
@Composable
fun RoundCheck(checked: Boolean) {
    // A 22 dp circle, filled cyan with a white check when checked and only a faint ring otherwise.
    Box(
        modifier = Modifier.size(22.dp).clip(CircleShape)
            .background(if (checked) Lp.cyan else Color.Transparent)
            .border(2.dp, if (checked) Lp.cyan else Lp.faint, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Icon(LpIcons.check, "Selected", Modifier.size(14.dp), tint = Color.White)
    }
}

// Action bar that slides in while items are being selected.
@Composable
fun SelectBar(m: VaultModel, v: ServerView, delete: () -> Unit, move: () -> Unit) {
    // The slide offset is the bar's full height, so it rises from just below its place while
    // selecting and drops back out when selection ends.
    AnimatedVisibility(
        visible = v.selecting,
        enter = slideInVertically { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut(),
    ) {
        val n = v.selected.size
        Row(
            Modifier.fillMaxWidth().background(Lp.night)
                .padding(horizontal = Spacing.pagePadding, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count shows only when something is selected: "Delete" for none, "Delete 3" for
            // three. Both buttons are disabled when nothing is selected or while the model is
            // busy.
            PillButton(
                label = if (n == 0) "Delete" else "Delete $n",
                icon = LpIcons.trash,
                onClick = delete,
                modifier = Modifier.weight(1f),
                style = PillStyle.DANGER,
                enabled = n > 0 && !m.busy,
            )
            PillButton(
                label = "Move to folder",
                icon = LpIcons.folder,
                onClick = move,
                modifier = Modifier,
                style = PillStyle.PRIMARY,
                enabled = n > 0 && !m.busy,
            )
        }
    }
}

@Composable
fun DeleteSelectedAsk(m: VaultModel, v: ServerView, close: () -> Unit) {
    // Selected entries that the ZalvoTix app made; these are kept unless the user opts in.
    val made = v.items.count { v.selected.contains(it.id) && it.kind.isServerItem }
    // others is every selected id not counted as made, so a selected id that is missing from
    // v.items counts among the others.
    val others = v.selected.size - made
    var withMade by remember { mutableStateOf(false) }
    // Example: 5 selected with 2 made by ZalvoTix counts 3 with the switch off and 5 with it
    // on.
    val n = (if (withMade) made else 0) + others
    val title = "Delete " + plural(n, "entry", "entries") + "?"
    // With nothing made by ZalvoTix there is no choice to offer, so a plain confirm is shown.
    if (made == 0) {
        // Closes first, then deletes, passing the same withMade flag the switch below would set,
        // which is off here.
        ConfirmDialog(title, "This can't be undone.", "Delete", {
            close()
            m.deleteSelected(v, false)
        }, close)
    } else {
        LpSheet(title, v.name, close, icon = LpIcons.Trash) {
            // Example: with 2 made and the switch off, the note adds a sentence saying those 2 are
            // kept, using "is" when there is only one. With the switch on, that sentence is
            // dropped.
            val kept = if (!withMade) {
                " $made made by ZalvoTix ${if (made == 1) "is" else "are"} kept."
            } else {
                ""
            }
            Note("This can't be undone.$kept", LpIcons.Alert, Lp.Red, true)
            // Tapping the row or the switch flips the same withMade state, and that state changes
            // n and the note above.
            Row1(
                LpIcons.Key, Lp.Cyan,
                "Also delete entries ZalvoTix made",
                "The ZalvoTix app will no longer find them.",
                false, { withMade = !withMade },
            ) {
                Switch(checked = withMade, onCheckedChange = { withMade = it })
            }
            // When every selected entry was made by ZalvoTix and the switch is off, n is 0 and
            // the button is disabled.
            PillButton(
                "Delete $n", LpIcons.Trash, {
                    close()
                    m.deleteSelected(v, withMade)
                },
                Modifier.fillMaxWidth(), PillStyle.DANGER, n > 0,
            )
            PillButton("Cancel", LpIcons.X, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    }
}

/**
 * Same folder list as FolderPick: recomputed when the items or folderTick change, and sorted by
 * lowercase name between "No folder" and "New folder…". An empty folder id moves the selection out
 * of any folder. Making a new folder is left to the caller through newFolder.
 */
@Composable
fun MoveSelectedSheet(m: VaultModel, v: ServerView, close: () -> Unit, newFolder: () -> Unit) {
    val folders: Map<String, String> = remember(v.items, v.folderTick) { v.vault.folders() }
    val title = "Move " + plural(v.selected.size, "entry", "entries")
    OptionsSheet(
        title, "Choose a folder",
        listOf(
            MenuItem(
                LpIcons.Folder, "No folder", "Keep them with the loose entries",
                go = { m.moveSelected(v, "") },
            ),
        ) + folders.entries
            .sortedBy { it.value.lowercase(Locale.ROOT) }
            .map { (id, name) ->
                MenuItem(LpIcons.Folder, name, go = { m.moveSelected(v, id) })
            } + listOf(
            MenuItem(
                LpIcons.Plus, "New folder\u2026", "Make a folder and put them there",
                go = { newFolder() },
            ),
        ),
        close = close,
    )
}

/** A small drop-down list of choices, shown while [open]. */
@Composable
internal fun EntryMenu(open: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Thin wrapper over the Material 3 DropdownMenu, and the content lambda runs in its
    // ColumnScope.
    androidx.compose.material3.DropdownMenu(expanded = open, onDismissRequest = onDismiss, content = content)
}

/** One choice of an [EntryMenu], ticked when it is the [current] one. */
@Composable
internal fun EntryMenuItem(current: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // The tick is the only mark of the current choice; every other item gets no trailing icon.
    androidx.compose.material3.DropdownMenuItem(
        text = content,
        onClick = onClick,
        trailingIcon = if (current) { { Icon(LpIcons.check, null, tint = Lp.cyan) } } else null,
    )
}
