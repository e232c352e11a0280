package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server

/** Backing one app up off its server's disk: the push under way and each push's last word,
 *  keyed "server:app:push". One push at a time. */
class VaultBackupHub(private val c: Controller) {
    var working by mutableStateOf<String?>(null)
    val results = mutableStateMapOf<String, String>()

    /** Whether [s]'s backups leave its disk: a backup server takes it as a source, or it copies remotely. */
    fun bound(s: Server): Boolean = c.backupServers.sourceFor(s) != null || s.paired?.remoteBackup == true

    /** Backs [app] up now through the health hub and keeps its answer. */
    fun backupPush(s: Server, app: String) {
        if (working != null) return
        val k = "${s.id}:$app:push"
        working = k
        results.remove(k)
        c.scope.launch {
            try { results[k] = c.health.backUp(s, app) ?: "Backed up just now" } finally { working = null }
        }
    }
}
