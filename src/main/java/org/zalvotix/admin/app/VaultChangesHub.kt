package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import java.time.OffsetDateTime
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.vpn.VaultChange

/**
 * "LibreVault saw a change you didn't make through this app" - the disk password, the root
 * password, or the sign-in key was changed outside this app: in LibreVault itself or by
 * another tool. Then what the app is carrying may no longer be what is deployed.
 */
class VaultChangesHub(private val c: Controller) {
    private val p: Platform get() = c.p

    /** serverId -> the note to show for it. */
    val lines = mutableStateMapOf<String, VaultChangeLine>()

    /** How far back a change may lie for the note to still appear. */
    var showMs = 3L * 24 * 60 * 60 * 1000

    /**
     * LibreVault was written to. Unless this is the [first] call, what the app held of the
     * servers' secrets is dropped and read again, and for each server a sign-in key that was
     * changed in LibreVault is checked (see [keyChanged]). Then the notes are read again.
     * Membership servers are left out.
     */
    fun onChanged(first: Boolean) {
        c.scope.launch {
            val targets = withContext(p.uiDispatcher) {
                // The != true keeps servers that are not paired at all.
                c.servers.toList().filter { it.paired?.isMember != true }
            }
            if (!first) {
                p.log("librevault: a server's secrets changed in LibreVault; what the app held is dropped and read again")
                withContext(p.uiDispatcher) { c.secretsRev++ }
                // The servers are checked one after another in this coroutine.
                targets.forEach {
                    try {
                        keyChanged(it)
                    } catch (e: Throwable) {
                        // One server's failure must not stop the others.
                        p.log("keys: ${it.name}: the changed key could not be checked (${e::class.simpleName})")
                    }
                }
            }
            // This also runs on the first call, which skips only the key checks.
            refresh(targets)
        }
    }

    /**
     * A sign-in key that LibreVault holds replaces the one written in the catalog, once it
     * logs in alone. A key that does not is not adopted; the one written down is kept.
     * Returns whether the key was adopted.
     */
    suspend fun keyChanged(s0: Server): Boolean {
        // Looks the server up again by id, since the list may have changed since the targets were
        // taken; a server no longer listed falls back to the given copy.
        val s = c.servers.find { it.id == s0.id } ?: s0
        if (s.keyFp.isNullOrBlank() || !c.hasSsh(s)) return false
        val key = withContext(p.io) { c.keys.item(s) } ?: return false
        val held = c.keyRec.heldFp(key)
        // A blank print or the one already written down means there is nothing to adopt.
        if (held.isBlank() || held == s.keyFp) return false
        val loggedIn = withContext(p.io) {
            runCatching {
                // && binds tighter than ||: the key counts if it loads and logs in alone, or else
                // if the bank proves it with the PEM secret. Any exception counts as no login.
                c.keys.load(s) && c.keys.worksAlone(s) ||
                    c.bank.proves(s, SshWho.Pem(key.secret))
            }.getOrDefault(false)
        }
        if (!loggedIn) {
            p.log(
                "keys: ${s.name}: LibreVault holds a new sign-in key (${held.take(20)}) that " +
                    "does not log in alone yet; the one written down (${s.keyFp?.take(20)}) is kept",
            )
            return false
        }
        withContext(p.uiDispatcher) {
            c.enroll.setServerKeyFp(s.id, held)
            c.wakeChecks = true
        }
        p.log(
            "keys: ${s.name}: the sign-in key was changed in LibreVault " +
                "(${held.take(20)}); it logs in alone, so the app uses it from now on",
        )
        return true
    }

    /**
     * Reads the LibreVault change log of each of [targets] and updates [lines]. A server whose
     * log could not be read keeps the note it had.
     */
    suspend fun refresh(
        targets: List<Server> =
            c.servers.toList().filter { it.paired?.isMember != true },
    ) {
        // Without LibreVault secrets nothing is read and the notes stay as they are.
        val ls = p.serverSecrets as? LibreVaultSecrets ?: return
        val now = p.now()
        val fresh = withContext(p.io) {
            targets.associate { it.id to runCatching { ls.changes(it.id) }.getOrNull() }
        }
        withContext(p.uiDispatcher) {
            for ((id, entries) in fresh) {
                if (entries == null) continue  // the log could not be read - not "no change"
                val line = lineFor(entries, now, showMs)
                // With no recent outside change left, the server's note is removed.
                if (line == null) lines.remove(id) else lines[id] = line
            }
        }
    }

    companion object {
        private fun what(kind: String) = when (kind) {
            "disk" -> "The disk password"
            "root" -> "The root password"
            else -> "The sign-in key"
        }

        /**
         * The note for one server from its [changes]: only changes not made by this app count,
         * only of the kinds "disk", "root" and "key", and only those that lie no more than
         * [showMs] before [now]. Null when none is left.
         */
        fun lineFor(
            changes: List<VaultChange>,
            now: Long,
            showMs: Long = 3L * 24 * 60 * 60 * 1000,
        ): VaultChangeLine? {
            val relevant = changes.filter {
                it.by != "app" && it.kind in setOf("disk", "root", "key")
            }
            val recent = relevant.mapNotNull { e -> millis(e.at)?.let { e to it } }
                .filter { (_, at) -> val d = now - at; d in 0..showMs }
            if (recent.isEmpty()) return null
            // The newest change leads the note.
            val newest = recent.maxByOrNull { it.second }!!.first
            // "app" entries were filtered out above, so anything other than "tool" reads as
            // outside the app.
            val whenever = if (newest.by == "tool") "by another tool" else "outside ${Brand.name}"
            val more = recent.size - 1
            val message =
                "${what(newest.kind)} was changed $whenever. ${Brand.name} uses the new one." +
                    if (more > 0) " ($more more)" else ""
            // The whole list, newest first.
            val log = recent.sortedByDescending { it.second }.joinToString("\n") { (e, at) ->
                val via = when {
                    // The source text is cut to 60 characters.
                    e.by == "tool" && e.who.isNotBlank() ->
                        "with the librevault command, from ${e.who.take(60)}"
                    e.by == "tool" -> "with the librevault command"
                    else -> "in LibreVault or on another device"
                }
                "${what(e.kind)}: changed ${ago(now - at)} $via."
            }
            return VaultChangeLine(message, log)
        }

        private fun ago(ms: Long): String {
            val m = ms / 60_000
            return when {
                m < 1 -> "just now"
                m < 60 -> "$m min ago"
                // Integer division truncates: 90 min gives "1 h ago", 2,879 min gives "47 h ago",
                // and 2,880 min gives "2 days ago".
                m < 48 * 60 -> "${m / 60} h ago"
                else -> "${m / (24 * 60)} days ago"
            }
        }

        // The ISO time in Epoch milliseconds; an unparsable one becomes null -> no note.
        fun millis(iso: String): Long? =
            runCatching { OffsetDateTime.parse(iso.trim()).toInstant().toEpochMilli() }.getOrNull()
    }
}
