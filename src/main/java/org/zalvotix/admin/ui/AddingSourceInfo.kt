/*
 * Composable callable that shows an info button about adding a source, naming the given Server
 * twice in its body text.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.model.Server

internal class AddingSourceInfo(
    private val lp: Server,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        InfoButton(
                body = "${lp.name} opens a one-time connection, then the LibreBackup connects to it and adds it as a source, and a first backup is asked for. ${lp.name} never reaches out to the LibreBackup.",
                title = "Adding a source",
            )
    }
}
