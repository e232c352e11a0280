package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import org.zalvotix.admin.bank.KeyRecord

// The keys of one server offered for cleanup, with the user's picks.
class Cleanup(val serverId: String, val keys: List<KeyRecord>) {
    /**
     * Compose state map, so adding or flipping a pick updates the screen.
     */
    val chosen = mutableStateMapOf<String, Boolean>()
}
