/*
 * Lists each name server in ns as its own row, whose copy action puts that value on the clipboard
 * and reports it through c.say.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller

class ManagedChecklistNameServers(private val ns: List<String>, private val clip: ClipboardManager, private val c: Controller) {
    @Composable
    fun ColumnScope.Content() {

    ns.forEach { n ->
        CopyRow("Name server", n, onCopy = { clip.setText(AnnotatedString(n)); c.say("Copied.") })
    }
    }
}
