/*
 * Shows the A record a self-hosted domain needs, with its target address beneath it.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The plain-words "point your address at this server" item. */
@Composable
fun ColumnScope.SelfChecklistAddress(pair: Pair<String, String>, domain: String) {
    // A first element of "@" means the apex, shown as the bare domain; any other value is shown as
    // the wildcard "*.domain".
    Text("A  ${if (pair.first == "@") domain else "*.$domain"}", style = MaterialTheme.typography.bodyMedium)
    Text("Your server's address", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    Text(pair.second, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}
