/*
 * Lays out a server's panel sign-in card in a column: a key-icon title naming the server, a header
 * gap, then two credential rows.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.PanelLoginView
import org.zalvotix.admin.model.Server

/** Panel-login readout: user name and password. */
@Composable
private fun ColumnScope.PanelLoginBodyContent(s: Server, v: PanelLoginView) {
    CardTitle(LpIcons.Key, "Sign in at ${s.name}", null)
    Spacer(Modifier.height(Dim.headerGap))
    // A null password becomes an empty string, so the row still renders; only this second row is
    // flagged secret.
    SecretRow("User name", v.user, first = true, secret = false); SecretRow("Password", v.password ?: "", first = false, secret = true)
}
