package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

// The information icon on the card header: what these names are, where they
// live, and the safety promise.
//=============================================================================
private class SshNamesInfoContent(
    val server: Server
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The file path is built from the server id, so a server with id 7 uses
        // ~/.ssh/config.d/lp-7.conf.
        InfoButton("SSH names",
            "${Brand.name} keeps its names for this server in " +
            "~/.ssh/config.d/lp-${server.id}.conf and rewrites only that file. " +
            "Names from your own ~/.ssh/config are listed as yours and never " +
            "changed. After a rename the old name keeps working until you " +
            "remove it.")
    }
}
