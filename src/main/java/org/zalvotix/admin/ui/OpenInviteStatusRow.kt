/*
 * Shows an open invite as the invitee's display name above a faint status line, adding the time
 * left when the invite has an expiry.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.health.People

@Composable
private fun ColumnScope.OpenInviteStatusRow(
    people: List<People.Person>,
    inv: People.OpenInvite,
    now: Long,
) {
    // Falls back to the raw username when no listed person matches.
    val name = people.firstOrNull { it.username == inv.person }?.name ?: inv.person
    OneLine(name, MaterialTheme.typography.bodyLarge)
    // No expiry gives an empty suffix; otherwise any leading "Waiting · " is dropped from
    // leftText, since the line already says not opened.
    val left = inv.expiresAtMs?.let { " · " + People.leftText(it, now).removePrefix("Waiting · ") }.orEmpty()
    Text(
        "Invited · not opened yet$left",
        color = Lp.faint,
        style = MaterialTheme.typography.bodySmall,
    )
}
