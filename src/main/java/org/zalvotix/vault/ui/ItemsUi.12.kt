package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.vault.core.VaultItem

/**
 * Empty fields are left out, so the list may be empty. Its order is the order of the Copy entries
 * in the menu.
 */
private fun quickCopies(item: VaultItem): List<QuickCopy> {
    val k = item.kind
    val out = mutableListOf<QuickCopy>()
    val pass = item.password
    if (pass.isNotEmpty()) out += QuickCopy(LpIcons.key, "Password", pass, "It is read when the code runs.")
    val login = item.login
    if (login.isNotEmpty()) out += QuickCopy(LpIcons.user, "Username", login, login)
    val code = item.code
    if (code.isNotEmpty()) out += QuickCopy(LpIcons.sparkle, "One-time code", code, "The code on its own")
    if (k == ItemKind.Card) {
        val number = k.number
        if (number.isNotEmpty()) out += QuickCopy(LpIcons.card, "Card number", number, k.brand)
        val c = k.cvv
        if (c.isNotEmpty()) out += QuickCopy(LpIcons.key, "CVV", c, k.expires)
    }
    val uri = item.uri
    if (uri.isNotEmpty()) out += QuickCopy(LpIcons.globe, "Website", uri, item.host())
    val note = item.note
    if (note.isNotEmpty()) out += QuickCopy(LpIcons.doc, "Note", note, "")
    if (k == ItemKind.Identity) {
        val id = k
        val id2 = id.fullName()
        if (id2.isNotEmpty()) out += QuickCopy(LpIcons.user, "Name", id2, "")
        val emailValue = id.email
        if (emailValue.isNotEmpty()) out += QuickCopy(LpIcons.mail, "Email", emailValue, "")
        val phoneValue = id.phone
        if (phoneValue.isNotEmpty()) out += QuickCopy(LpIcons.phone, "Phone", phoneValue, "")
        val address = id.address()
        if (address.isNotEmpty()) out += QuickCopy(LpIcons.home, "Address", address, "")
    }
    return out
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
    val random: Random = SecureRandom().asKotlinRandom()
    /**
     * When words is above zero the word form is used, and letters, lower, upper, symbols and avoid
     * play no part. With digits on, every word is capitalised and the last gets a number from 10
     * to 99, so three words might give "Tree-Stone-Moon42". Without digits they stay lowercase, as
     * "tree-stone-moon".
     */
    val value = if (words > 0) {
        val picked = (0 until words).map { LW[random.nextInt(LW.size)] }
        if (digits) picked.mapIndexed { i, w ->
            if (i == picked.lastIndex) w.replaceFirstChar { it.uppercase() } + (10 + random.nextInt(90))
            else w.replaceFirstChar { it.uppercase() }
        }.joinToString("-")
        else picked.joinToString("-")
    } else {
        var lc = "abcdefghijklmnopqrstuvwxyz"
        var uc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        var dg = "0123456789"
        // The characters i, l, o, 0 and 1 are removed wherever they occur in the three sets.
        if (avoid) for (bad in "ilo01") { lc = lc.replace(bad.toString(), ""); uc = uc.replace(bad.toString(), ""); dg = dg.replace(bad.toString(), "") }
        val sym = "!@#%^&*+=?-_"
        val out = StringBuilder()
        // These guarantee a minimum from each enabled set: letters/3 lowercase and uppercase,
        // letters/6 digits and symbols. For 20 that is 6+6+3+3 = 18, and the other 2 come from the
        // pool. The four shares never sum past letters, and below 3 none apply.
        if (lower) repeat(letters / 3) { out.append(lc[random.nextInt(lc.length)]) }
        if (upper) repeat(letters / 3) { out.append(uc[random.nextInt(uc.length)]) }
        if (digits) repeat(letters / 6) { out.append(dg[random.nextInt(dg.length)]) }
        if (symbols) repeat(letters / 6) { out.append(sym[random.nextInt(sym.length)]) }
        val pool = (if (lower) lc else "") + (if (upper) uc else "") + (if (digits) dg else "") + (if (symbols) sym else "")
        // This fills up to the requested length from every enabled set. With all four sets off,
        // pool is empty and nextInt(0) throws once letters is above zero, so at least one set must
        // be enabled.
        while (out.length < letters) out.append(pool[random.nextInt(pool.length)])
        // The shuffle keeps the guaranteed characters from sitting grouped by kind at the front.
        out.toString().toCharArray().toList().shuffled(random).joinToString("")
    }
    return Generated(value, letters, words, lower, upper, digits, symbols, avoid, seed)
}

/** How strong a password that looks at, and why. */
internal data class Strength(val label: String, val why: String)

internal fun assess(password: String): Strength {
    val n = password.length
    val len = n
    /**
     * The four tests are lowercase, uppercase, digit and anything else (spaces included), so kinds
     * runs 0 to 4.
     */
    val kinds = listOf(password.any { it.isLowerCase() }, password.any { it.isUpperCase() },
        password.any { it.isDigit() }, password.any { !it.isLetterOrDigit() }).count { it }
    /**
     * && binds tighter than ||, so any hyphen counts as words on its own. " or " counts only
     * alongside "password".
     */
    val words = password.contains("-") || password.contains(" or ") && password.lowercase().contains("password")
    /**
     * Order matters, because the first match wins. Anything under 10 is very weak whatever its
     * kinds, and words of 20 or more are strong even with one kind.
     */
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

@Composable
private fun Toggle(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    // The chip passes the flipped value back, and the caller holds the state.
    MetaChip(
        label,
        if (checked) LpIcons.check else null,
        tint = if (checked) Lp.green else Lp.faint,
        onClick = { onToggle(!checked) },
    )
}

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
    // This is keyed on the item id, so an open share dialog closes when a different item is shown.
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
                quickCopies(i).forEach { q ->
                    add(MenuItem(q.icon, "Copy the ${q.label}", null) { copy(q.label, i, q.value) })
                }
                add(MenuItem(LpIcons.users,
                    if (i.orgId.isEmpty()) "Share\u2026" else "Shared folders\u2026",
                    if (i.orgId.isEmpty()) "Share it with people on ${v.name}" else "Which shared folders it is in") {
                    sharing = true
                })
                // A shared item can only be deleted by whoever runs its share.
                val canDelete = i.orgId.isEmpty() || v.vault.runs(i.orgId)
                add(MenuItem(LpIcons.trash, "Delete",
                    if (!canDelete) "It is shared with you, so only whoever runs the share can delete it."
                    else if (i.orgId.isNotEmpty()) "Everyone it is shared with loses it too. This can't be undone."
                    else "Remove it from ${v.name}. This can't be undone.",
                    true, !m.busy && canDelete) { setConfirm(true) })
            },
            onDismiss = closeMenu,
        )
    }

    if (sharing) {
        ShareItemDialog(m, v, i) { sharing = false }
    }
    if (showDelete) {
        // Confirming closes this dialog before the delete is asked for, and only then calls
        // deleted().
        ConfirmDialog(
            title = "Delete ${titleOf(v, i)}?",
            body = if (i.kind.isServerItem()) {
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
