package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role

@Composable
private fun FiltersBox(
    controller: Controller,
    roles: List<Role>,
    selected: Set<Role>,
    excluded: Set<Role>,
    compact: Boolean,
    spacious: Boolean,
) {
    // Role chips on the left, an optional search toggle on the right;
    // the search field opens below the row while it is open or holds text.
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted box stays even when not compact, so it still takes the spare width and
            // keeps the toggle at the right edge.
            Box(Modifier.weight(1f)) {
                if (compact) KindDropRow(controller, roles)
            }
            if (spacious) {
                Spacer(Modifier.width(6.dp))
                // Closing also clears the query, because the field below stays shown while it
                // holds text and a kept query would leave it visible after the toggle closes.
                TouchIconButton(
                    onClick = {
                        controller.searchOpen = !controller.searchOpen
                        if (!controller.searchOpen) controller.search = ""
                    },
                ) {
                    // Icon, label and tint all follow searchOpen, so the button reads as a close
                    // control while the field is open.
                    Icon(
                        if (controller.searchOpen) LpIcons.x else LpIcons.search,
                        if (controller.searchOpen) "Close the search" else "Search servers",
                        tint = if (controller.searchOpen) Lp.cyan else Lp.ink,
                    )
                }
            }
        }
        // The field shows only in spacious mode, and a non-empty query keeps it shown even after
        // searchOpen turns false.
        if (spacious && (controller.searchOpen || controller.search.isNotEmpty())) {
            Spacer(Modifier.height(8.dp))
            ServerSearch(controller)
        }
    }
}

@Composable
fun EmptyCard(c: Controller) {
    WelcomeHero(c)
}

@Composable
internal fun WelcomeHero(
    c: Controller,
    modifier: Modifier = Modifier,
) {
    // Welcome card and lines, then the terms row; ticking it records the agreement.
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        WelcomeCard()
        WelcomeLines()
        ReadTermsRow(onClick = { WelcomeTick.agreed = true })
    }
}
