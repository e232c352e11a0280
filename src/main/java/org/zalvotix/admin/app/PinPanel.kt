package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.platform.SshAt

/** Key fingerprints read off a server and waiting for the manager to compare them,
 *  or the fetch still in flight. */
class PinPanel(
    val serverId: String,
    /** Which key this panel is checking. */
    val at: SshAt = SshAt.UNLOCK,
) {
    /**
     * busy starts true because the fetch is already under way; the key lines and fingerprints stay
     * empty until it returns.
     */
    var busy by mutableStateOf(true)
    var message by mutableStateOf("")

    /** The key lines read from the server. */
    var keyLines by mutableStateOf("")

    /** The fingerprints shown for comparison. */
    var fingerprints by mutableStateOf<List<String>>(emptyList())
}
