/*
 * Lists a connect step's settings as copy rows in the caller's column.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ConnectStep

/** Copy-able settings for a connect step. */
@Composable
fun ColumnScope.WhatYouNeedCopyRows(step: ConnectStep, clipboard: ClipboardManager, controller: Controller) {
    // Each setting pair becomes one row labelled by its key; tapping it copies only the value and
    // shows a Copied message.
    step.settings.forEach { (k, v) ->
        CopyRow(k, v) { clipboard.setText(AnnotatedString(v)); controller.say("Copied.") }
    }
}
