package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.ServerRestore

/** The restore of a lost server onto a new one: the restores on record and the one underway. */
class ServerRestoreHub(internal val c: Controller) {
    /** Which question of the restore flow is showing. */
    var page by mutableStateOf(RestorePage.PICK)

    /** A warning for the page; blank when there is none. */
    var message by mutableStateOf("")

    /** What the running step says right now; blank between steps. */
    var stepNote by mutableStateOf("")
        private set

    /** The restores on record, oldest first. */
    val restores: List<ServerRestore> get() = c.settings.serverRestores

    /** The restore underway, or one that failed and waits to be tried again or taken back. */
    fun active(): ServerRestore? = restores.find { it.state == "running" || it.state == "failed" }

    /** The stage [r] is on; null once it is over. */
    fun stepOf(r: ServerRestore): RestoreStage? =
        if (r.state == "done" || r.state == "back") null
        else RestoreStage.entries.firstOrNull { it.n == r.stage + 1 }

    /** Leaving the restore screen: the flow starts from its first question next time. */
    fun leave() {
        page = RestorePage.PICK
        message = ""
    }
}
