package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.model.SshName

/** Chips for an SSH name: whether it is an old one, yours, or one that unlocks. */
@Composable
internal fun SshNameChips(name: SshName) {
    // The checks are independent, so a name can show any mix of the three chips.
    if (name.old) MetaChip("Old name, still works", LpIcons.clock, tone = Lp.amber)
    if (name.mine) MetaChip("Yours", LpIcons.user, tone = Lp.green)
    if (name.unlock) MetaChip("Unlock", LpIcons.lock, tone = Lp.violet)
}
