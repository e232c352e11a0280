/*
 * Renders an invite's code as centred, full-width titleMedium text inside a column.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import org.zalvotix.admin.health.People

@Composable
private fun ColumnScope.InviteCodeText(inv: People.Invite) {
    // fillMaxWidth gives the Text the column's width, which TextAlign.Center needs to visibly
    // centre the code.
    Text(
        inv.code,
        Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
    )
}
