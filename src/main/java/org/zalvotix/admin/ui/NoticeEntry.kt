package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.model.Server

/** One entry in the Notices log. */
class NoticeEntry(
    val key: String,
    val day: Long,
    val sort: String,
    val atMs: Long,
    val kind: NoticeKind,
    /** Shown red. */
    val failed: Boolean,
    /** A person is waiting on it; shown amber unless it failed. */
    val needsYou: Boolean,
    val appId: String?,
    val appLabel: String?,
    val server: Server?,
    val serverName: String,
    val title: String,
    val version: String?,
    val checked: Boolean,
    /** The checks made, as plain lines. */
    val checks: List<String>,
    val news: String?,
    val read: Boolean,
    /** Null where there is nothing to open. */
    val open: (() -> Unit)?,
    val retry: (() -> Unit)? = null,
    val retryKey: String? = null,
    val clear: () -> Unit,
) {
    /** Unread and failed or waiting on a person. */
    val pinned get() = (failed || needsYou) && !read
    /** Red when failed, amber when it needs you, else the kind's tint. */
    val tint: Color get() = when {
        // Checked before needsYou, so an entry that failed and needs you shows red.
        failed -> Lp.red
        // Amber only when not failed; with neither flag set the kind's tint is used.
        needsYou -> Lp.amber
        else -> kind.tint
    }
}
