/*
 * Shows an info button whose text, built around the server's name, explains two backup routes:
 * pairing with a backup server, or sending encrypted backups straight to a storage box.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.model.Server

/** Explains the two ways this server can be backed up. */
@Composable
internal fun BackUpToCardInfo(s: Server) {
    // The server name is joined into the message in three places, so the text is rebuilt on each
    // recomposition with the current name.
    InfoButton(
        "Back up this server",
        "Back up to the LibreBackup: the app pairs " + s.name +
            " with it and asks for a first backup. The LibreBackup then keeps " + s.name +
            "'s backups, checks them and can send its own copy off-site. Back up straight to the storage box: " +
            s.name +
            " sends its encrypted backups to its own folder on a storage box, with no LibreBackup in between. You can use both. You see what the app will do first, and nothing is installed on either server."
    )
}
