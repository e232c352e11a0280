/*
 * Builds the "Fill on this PC" settings card and the dialog that records a new typing shortcut.
 * fillStatus turns the readiness value into a heading, an explanation and an ok flag, and
 * FillOnPcCard uses these to pick the icon, colour and chip. The card reads and writes the
 * AutoTypeSettings object directly, through pressEnter, allowTyping and setShortcut. The dialog
 * turns each key down into a Shortcut through shortcutOf and keyName, then hands the chosen one
 * back through onPick. The card closes the dialog only when setShortcut returns true; otherwise
 * the dialog stays open and shows an error.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

// ===========================================================================
// Fill on this PC: the card that shows whether LibreVault can type a login
// and lets the user set its shortcut.
// ===========================================================================

internal fun fillStatus(r: FillReadiness): Triple<String, String, Boolean> = when (r) {
    // Only READY gives true as the third value, so every other state, CHECKING included, shows the
    // amber alert and an Off chip.
    FillReadiness.READY -> Triple(
        "Ready", "Press the shortcut in front of a login page.", true,
    )
    // This is also the only state in which the card adds the Allow typing button at its end.
    FillReadiness.NEEDS_TYPING_PERMISSION -> Triple(
        "Not ready yet",
        "Your desktop has not allowed LibreVault to type. It asks the first time you use the shortcut, or press Allow typing.",
        false,
    )
    FillReadiness.NO_SHORTCUT -> Triple(
        "Not ready",
        "Your desktop would not take this shortcut. Choose another one.",
        false,
    )
    FillReadiness.NO_TYPING -> Triple(
        "Not available",
        "This desktop has no way for LibreVault to type. You can still copy the password from the list.",
        false,
    )
    FillReadiness.CHECKING -> Triple(
        "Checking", "Looking at what this desktop allows.", false,
    )
}

@Composable
internal fun FillOnPcCard(s: AutoTypeSettings) {
    // Opens ShortcutDialog; it is cleared on dismiss or once the settings accept a picked
    // shortcut.
    var changing by remember { mutableStateOf(false) }

    // head and line feed the status row's title and subtitle, and ok picks its icon, accent and
    // chip.
    val (head, line, ok) = fillStatus(s.readiness)

    VCard {
        CardTitle(
            LpIcons.keyboard,
            "Fill on this PC",
            "Types your login into the page in front of you.",
        )

        Row1(
            icon = if (ok) LpIcons.check else LpIcons.alert,
            accent = if (ok) Lp.green else Lp.amber,
            title = head,
            sub = line,
            sub3 = true,
            trailing = {
                MetaChip(
                    if (ok) "On" else "Off",
                    if (ok) LpIcons.check else LpIcons.x,
                    if (ok) Lp.green else Lp.amber,
                )
            },
        )

        // The shortcut, only where the desktop lets LibreVault choose one.
        if (s.ownShortcut) {
            // A click only sets changing; the dialog is drawn after the card. With no shortcut
            // set, orEmpty leaves the chip text empty.
            Row1(
                icon = LpIcons.keyboard,
                accent = Lp.cyan,
                title = "Shortcut",
                sub = "Press it while a login page is in front",
                sub3 = false,
                onClick = { changing = true },
                trailing = {
                    MetaChip(s.shortcut.orEmpty(), LpIcons.keyboard, Lp.cyan)
                },
            )
        } else {
            // s.command is shown as it stands, so the user can copy it into the desktop's own
            // keyboard settings.
            Note(
                "This desktop does not let LibreVault choose a shortcut. " +
                    "In its keyboard settings, add one that runs: ${s.command}",
                icon = LpIcons.keyboard,
            )
        }

        // Enter, for when the click should go through.
        Row1(
            icon = LpIcons.arrowRight,
            accent = Lp.cyan,
            title = "Press Enter after filling",
            sub = "Off keeps the final click yours",
            sub3 = false,
            onClick = { s.pressEnter = !s.pressEnter },
            trailing = {
                LpSwitch(s.pressEnter, { s.pressEnter = it }, label = "Press Enter after filling")
            },
        )

        // With ownShortcut true and shortcut "Ctrl+Alt+V", the text reads "press Ctrl+Alt+V, pick
        // the login". With ownShortcut false, no shortcut is named even if one is set. The desktop
        // sentence is added only when desktop is neither null nor empty.
        Note(
            "Try it: open a login page in your browser, press " +
                (if (s.ownShortcut) s.shortcut ?: "your shortcut" else "your shortcut") +
                ", pick the login and press Enter. LibreVault types the user name, " +
                "then the password." +
                (if (!s.desktop.isNullOrEmpty()) " Works on ${s.desktop}." else ""),
            icon = LpIcons.infoCircle,
        )

        // The permission prompt, waiting to be answered.
        if (s.readiness == FillReadiness.NEEDS_TYPING_PERMISSION) {
            // Shown only while readiness, read on each recomposition, is NEEDS_TYPING_PERMISSION.
            PillButton(
                "Allow typing",
                LpIcons.check,
                { s.allowTyping() },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // Drawn outside the card, and shown or hidden by changing alone.
    if (changing) {
        // onPick returns setShortcut's result so the dialog can show an error on false. The dialog
        // is closed only in the true case.
        ShortcutDialog(
            current = s.shortcut.orEmpty(),
            onDismiss = { changing = false },
            onPick = { sc ->
                val picked = s.setShortcut(sc)
                if (picked) changing = false
                picked
            },
        )
    }
}

/**
 * Dialog that captures a new shortcut from the keys pressed while it has focus.
 */
@Composable
private fun ShortcutDialog(
    current: String,
    onDismiss: () -> Unit,
    onPick: (Shortcut) -> Boolean,
) {
    // Holds the last key combination that gave a Shortcut. While it is null, Use it stays disabled
    // and the chip shows the current shortcut.
    var typed by remember { mutableStateOf<Shortcut?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // requestFocus can throw if the requester is not yet attached when the effect runs, so a
    // failure is swallowed instead of crashing the dialog.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    LpDialog(
        title = "Change the shortcut",
        icon = LpIcons.keyboard,
        onDismiss = onDismiss,
        confirm = {
            PillButton(
                "Use it",
                LpIcons.check,
                {
                    // The button is disabled while typed is null, so this return is only a guard.
                    val p = typed ?: return@PillButton
                    // On a rejection the dialog stays open with typed kept, so the user can press
                    // another combination.
                    if (!onPick(p)) {
                        error = "Your desktop would not take $p. Try another."
                    }
                },
                style = PillStyle.POSITIVE,
                enabled = typed != null,
            )
        },
    ) {
        Column(
            modifier = Modifier
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Keys with no name here, such as a lone Ctrl or an arrow key, give null and
                    // leave the previous capture and error unchanged.
                    val s = shortcutOf(e)
                    if (s != null) {
                        typed = s
                        error = null
                    }
                    // Key ups pass through, but every key down is taken here, so Enter or Escape
                    // pressed in the dialog count as capture attempts.
                    true // consume every key down while listening
                },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Press the keys you want, for example Ctrl+Alt+V. " +
                    "It needs Ctrl, Alt or Meta with a letter, a number or F1 to F12.",
                color = Lp.ink,
            )
            // Green marks a fresh capture; muted marks the shortcut already in use.
            MetaChip(
                typed?.toString() ?: current,
                LpIcons.keyboard,
                if (typed != null) Lp.green else Lp.muted,
            )
            error?.let {
                Text(it, color = Lp.red, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Turns a key event into a [Shortcut], or null when the key has no name here
 * or [Shortcut.parse] gives none.
 */
internal fun shortcutOf(e: KeyEvent): Shortcut? {
    // An unnamed key returns null before any modifier is read.
    val key = keyName(e.key) ?: return null
    // Modifiers always come in the order Ctrl, Alt, Shift, Meta, then the key. Holding Alt, then
    // Ctrl, then V therefore gives "Ctrl+Alt+V" whatever the press order.
    val parts = buildList {
        if (e.isCtrlPressed) add("Ctrl")
        if (e.isAltPressed) add("Alt")
        if (e.isShiftPressed) add("Shift")
        if (e.isMetaPressed) add("Meta")
        add(key)
    }
    // Any further checks, such as needing a modifier, are left to Shortcut.parse. A string it
    // rejects makes this function return null.
    return Shortcut.parse(parts.joinToString("+"))
}

private fun keyName(k: Key): String? {
    // The list index gives the letter: Key.C is at index 2, so 'A' + 2 gives "C".
    LETTERS.indexOf(k).takeIf { it >= 0 }?.let { return ('A' + it).toString() }
    // Key.Seven is at index 7 and gives "7". Only the keys listed in DIGITS are found here; any
    // other key falls through to the next checks.
    DIGITS.indexOf(k).takeIf { it >= 0 }?.let { return it.toString() }
    // Key.F10 is at index 9 and gives "F10".
    FKEYS.indexOf(k).takeIf { it >= 0 }?.let { return "F${it + 1}" }
    // Space is the only named key outside the three lists.
    return if (k == Key.Spacebar) "Space" else null
}

/**
 * The order must follow the alphabet, because keyName derives each letter from its index.
 */
private val LETTERS = listOf(
    Key.A, Key.B, Key.C, Key.D, Key.E, Key.F, Key.G, Key.H, Key.I, Key.J, Key.K,
    Key.L, Key.M, Key.N, Key.O, Key.P, Key.Q, Key.R, Key.S, Key.T, Key.U, Key.V,
    Key.W, Key.X, Key.Y, Key.Z,
)
private val DIGITS = listOf(
    Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven,
    Key.Eight, Key.Nine,
)
private val FKEYS = listOf(
    Key.F1, Key.F2, Key.F3, Key.F4, Key.F5, Key.F6, Key.F7, Key.F8, Key.F9,
    Key.F10, Key.F11, Key.F12,
)
