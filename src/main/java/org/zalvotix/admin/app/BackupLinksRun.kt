package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.zalvotix.admin.model.Server
import kotlin.coroutines.cancellation.CancellationException

/**
 * Links a backup server to the family's servers one by one: each is
 * paired with it and asked for its first backup.
 */
class BackupLinksRun(
    private val c: Controller,
) {
    /** The rows the chore fills in, one per server it is offered to. */
    val rows: SnapshotStateList<KindRow> = mutableStateListOf()

    /** True while a chore is in hand. */
    var running by mutableStateOf(false)

    /** The backup server being linked, set by [open]. */
    var target by mutableStateOf<Server?>(null)
        set

    /**
     * Prepares one row for each of [sources] to be linked to [bs].
     */
    fun open(bs: Server, sources: List<Server>) {
        target = bs
        rows.clear()
        sources.forEach { rows += KindRow(it.id, it.name) }
    }

    /** Whether every client has been asked and answered. */
    val finished: Boolean
        get() = rows.isNotEmpty() && !running &&
            rows.none { it.state == LinkStep.State.WAITING || it.state == LinkStep.State.WORKING }

    /** How many rows failed. */
    val failed: Int get() = rows.count { it.state == LinkStep.State.FAILED }

    /** Runs the chore, then refreshes the backup server. */
    suspend fun run() {
        val bs = target ?: return
        // A second call while one is in hand returns at once rather than pairing twice.
        if (running) return
        running = true

        try {
            // Walks a copy, so rows replaced by [open] during a suspended pair call do not disturb
            // the loop.
            for (row in rows.toList()) {
                // Rows already linked are passed over, so running again only retries the rest.
                if (row.state == LinkStep.State.DONE) continue
                // Looked up afresh by id, as the server may have left the list since [open].
                val from = c.servers.firstOrNull { it.id == row.id }
                if (from == null) {
                    row.state = LinkStep.State.SKIPPED
                    row.note = "It is no longer in your list."
                    continue
                }
                row.state = LinkStep.State.WORKING
                row.note = "Pairing and asking for the first backup"
                // A thrown error becomes a message, so one server cannot stop the others.
                val failure = try {
                    c.offsite.pair(from, bs)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    "Something went wrong (${e::class.simpleName})."
                }
                if (failure == null) {
                    row.state = LinkStep.State.DONE
                    row.note = "Linked. Its first backup starts within two minutes."
                } else {
                    row.state = LinkStep.State.FAILED
                    row.note = failure
                }
            }
        } finally {
            // Runs on error or cancellation too, so the chore can start again and the backup
            // server is always refreshed.
            running = false
            c.backupServers.refresh(bs)
        }
    }
}
