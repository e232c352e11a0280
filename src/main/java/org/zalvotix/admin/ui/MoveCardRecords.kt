/*
 * Renders a DNS move state's records as monospace preview lines, one Text per record, inside the
 * caller's column.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.domains.Zone

/** Up to 30 lines of DNS record preview for the move card. */
@Composable
fun ColumnScope.MoveCardRecords(state: DnsMoveState, domain: String) {
    // Only the first 30 records are shown; the apex name "@" shows as the bare domain, other names
    // go through Zone.fqdn, and values are cut to 80 characters.
    state.records.take(30).forEach { r ->
        Text(
            "${r.type}  ${if (r.name == "@") domain else Zone.fqdn(r.name, domain)}  " +
                r.values.joinToString(", ").take(80),
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
}
