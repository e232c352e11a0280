package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.health.People

/** Overflow icon for one open invite; [tap] makes it open the menu. */
internal class MoreIconContent(
    private val invite: People.OpenInvite,
    private val tap: Modifier,
) {
    @Composable
    operator fun invoke() {
        // The tap modifier comes after the 22dp size, so the touch area matches the icon.
        Icon(LpIcons.moreH, "More for ${invite.person}", Modifier.size(22.dp).then(tap), Lp.muted)
    }
}
