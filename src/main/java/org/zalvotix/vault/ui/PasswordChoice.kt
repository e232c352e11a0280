package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.Passwords

/**
 * The pick of a new password held in [choice]: the strong one made for you (which [copy] puts on
 * the clipboard) or one of your own, which must rate strong. Picking either marks it picked.
 */
@Composable
internal fun ColumnScope.PasswordChoice(choice: PwChoice, copy: (String) -> Unit) {
    Row1(
        LpIcons.sparkle, Lp.cyan, "Make a strong one for me", choice.made,
        true, { choice.strong = true; choice.picked = true },
        if (choice.picked && choice.strong) { { RadioDot(true) } } else null,
    )
    if (choice.picked && choice.strong) CopyChip { copy(choice.made) }
    Row1(
        LpIcons.user, Lp.cyan, "Choose my own", "Under the strength rule",
        false, { choice.strong = false; choice.picked = true },
        if (choice.picked && !choice.strong) { { RadioDot(true) } } else null,
    )
    if (choice.picked && !choice.strong) {
        LpField("", choice.own, { choice.own = it }, placeholder = "New password", secret = true)
        // An empty field shows no warning.
        choice.own.takeIf { it.isNotEmpty() }?.let { Passwords.why(it) }?.let { Warn(it) }
    }
}
