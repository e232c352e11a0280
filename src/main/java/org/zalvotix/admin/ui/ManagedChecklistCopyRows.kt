package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ConnectStep

/**
 * The inset panel holding a step's [ConnectStep.settings]: each row carries its
 * own copy action, which puts the exact value on the clipboard and confirms it.
 */
@Composable
fun ColumnScope.ManagedChecklistCopyRows(
    step: ConnectStep,
    clip: ClipboardManager,
    controller: Controller,
) {
    // Each row's copy handler is keyed on its own value, so it copies exactly that row's text and
    // stays stable across recompositions.
    step.settings.forEach { (label, value) ->
        CopyRow(label, value, onCopy = remember(clip, value, controller) {
            { clip.setText(AnnotatedString(value)); controller.say("Copied.") }
        })
    }
}
