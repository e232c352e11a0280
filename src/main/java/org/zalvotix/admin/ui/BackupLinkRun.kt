package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.BackupLinkHub

/** Runs the link and keeps its message; empty when it returned none. */
internal suspend fun backupLinkRun(link: BackupLinkHub, error: MutableState<String>) {
    // A null result becomes an empty string, clearing any earlier message.
    error.value = link.run() ?: ""
}
