/*
 * Lists the settings of one connect step, each as a copy row whose action puts the value on the
 * clipboard and then has the controller say "Copied.".
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ConnectStep

/** The pasteable settings block: one Copy row per setting. */
@Composable
internal fun copySettingsContent(
    step: ConnectStep,
    clip: ClipboardManager,
    controller: Controller
) {
    for ((key, value) in step.settings) {
        // The clipboard gets the value only, never the key.
        CopyRow(key, value, { clip.setText(AnnotatedString(value)); controller.say("Copied.") })
    }
}
