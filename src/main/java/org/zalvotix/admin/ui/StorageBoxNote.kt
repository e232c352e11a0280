package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.model.Server

/** The "what is this" note, shown from the section's info button. */
@Composable
private fun StorageBoxNote(bsHere: Boolean, server: Server) {
    // on a LibreBackup the note also explains the extra copy it keeps on the box
    InfoButton(
        "Off-site: Storage box",
        buildString {
            // This sentence appears only when bsHere is set, and its trailing space joins it to
            // the text that follows.
            if (bsHere) append("The LibreBackup keeps an extra copy of everything it holds on a storage box, in its own folder. The storage token stays in this app; the LibreBackup never sees it. ")
            // This part is always added and names this server, whether or not bsHere is set.
            append("${server.name} gets its own sub-account on the box, confined to its own folder, with a strong password made on this device. Other servers and LibreBackups get their own, so backups can't land in each other's folders or overwrite each other. The password is never shown; Reset password makes a new one. Sub-accounts you made yourself are never touched.")
        }
    )
}
