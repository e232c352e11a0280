package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.CheckRow
import org.zalvotix.admin.domains.DkimKey
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.Server

class DomainsHub {
    internal lateinit var controller: Controller

    private val live: SnapshotStateMap<String, LiveFacts> = mutableStateMapOf()

    /** A mail change (domain, on, server id) that waits for the previewed plan to be applied. */
    private var pendingMail: Triple<String, Boolean, String>? = null

    var mailServerId: String? by mutableStateOf(null)
    var mailHost: String by mutableStateOf("")
    var mailIp: String by mutableStateOf("")
    val mailDkim = mutableStateListOf<DkimKey>()
    var dkimBusy: Boolean by mutableStateOf(false)
    var dkimMessage: String by mutableStateOf("")
    var dkimPaste: String by mutableStateOf("")

    var mailMessage: String by mutableStateOf("")

    fun mailServer(): Server? = controller.servers.firstOrNull { it.id == mailServerId }

    val changeLog = mutableStateListOf<ChangeLog>()

    var checkRows: List<CheckRow> by mutableStateOf(emptyList())
    var checkBusy: Boolean by mutableStateOf(false)
    var checkMessage: String by mutableStateOf("")

    fun apply() {
        val d = current ?: return
        val p = plan ?: return
        val backend = engine(d) ?: return
        // Blocks a second apply while one is running, and plans the preview marked as not
        // applicable.
        if (applyPhase == ApplyPhase.WORKING || !p.canApply) {
            return
        }
        // The shown domain can change after a preview was made, so a plan for another domain is
        // dropped rather than applied to the wrong zone.
        if (p.domain != d) {
            plan = null
            applyPhase = ApplyPhase.FAILED
            applyMessage = "That preview was for " + p.domain + ", not " + d + ", so nothing was changed. Preview it again."
            return
        }
        applyPhase = ApplyPhase.WORKING
        applyMessage = "Saving a backup, then " + backend.host.name
        controller.scope.launch {
            try {
                val applied = withContext(controller.p.io) {
                    backend.apply(d, p)
                }
                verification = applied.verification
                val pending = pendingMail
                // A waiting mail change is made only after the records it depends on were written,
                // and only for the same domain.
                if (pending != null && pending.first == d) {
                    setMail(d, true)
                    setMailServer(d, pending.third)
                }
                // Cleared on every success, so a mail change waiting for another domain is dropped
                // too.
                pendingMail = null
                applyPhase = ApplyPhase.DONE
                applyMessage = "Done. A backup of the old records is kept on this device."
                plan = null
                finishChange(d)
            } catch (e: DnsException) {
                applyPhase = ApplyPhase.FAILED
                // Only a DNS error can mean a partial write, so the backup list is reloaded here
                // but not when the host was unreachable.
                applyMessage = (e.message ?: "The change failed.") + " If anything was half-written, the backup on this device can put it right."
                refreshBackups(d)
            } catch (e: Exception) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = "Couldn't reach " + backend.host.name + ". Nothing is known to have changed; look at the records again."
            }
        }
    }

    private fun finishChange(d: String) {
        loadZone()
        refreshBackups(d)
        // The cached live facts are dropped before the forced refresh, so the old answers are not
        // shown meanwhile.
        live.remove(d)
        refreshLive(force = true)
    }

    fun undo() {
        val d = current ?: return
        val backend = engine(d) ?: return
        if (applyPhase == ApplyPhase.WORKING) {
            return
        }
        applyPhase = ApplyPhase.WORKING
        applyMessage = "Undoing the last change"
        // A preview made before the undo describes records that no longer exist, so it is
        // discarded.
        plan = null
        controller.scope.launch {
            try {
                val applied = withContext(controller.p.io) {
                    backend.undo(d)
                }
                verification = applied.verification
                applyPhase = ApplyPhase.DONE
                applyMessage = "Undone. The records before the undo are in your backups."
                finishChange(d)
            } catch (e: DnsException) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = e.message ?: "Couldn't undo."
            } catch (e: Exception) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = "Couldn't reach the DNS host."
            }
        }
    }

    /**
     * Newest entry first, skipping entries already undone and entries that were undos themselves;
     * null when none is left.
     */
    fun lastChange(): ChangeLog? {
        var log: ChangeLog? = null
        for (entry in changeLog.asReversed()) {
            if (entry.undone || entry.wasUndo) {
                continue
            }
            log = entry
            break
        }
        return log
    }

    fun recheck() {
        val d = current ?: return
        val backend = engine(d) ?: return
        // Nothing to check until a change has been logged.
        val log = lastChange() ?: return
        controller.scope.launch {
            verification = withContext(controller.p.io) {
                backend.recheck(d, log)
            }
        }
    }

    fun newRecord() {
        form = RecordForm(null, "", "A", "3600", "")
        formError = ""
    }

    fun editRecord(s: RRset) {
        form = RecordForm(s, s.name, s.type, s.ttl.toString(), s.values.joinToString("\n"))
        formError = ""
    }

    fun closeForm() {
        form = null
        formError = ""
    }

    fun previewForm() {
        val f = form ?: return
        // A blank name means the domain itself, written as "@".
        val name = f.name.trim().lowercase().ifEmpty { "@" }
        val type = f.type.trim().uppercase()
        val ttl = f.ttl.trim().toIntOrNull()
        // Blank lines are dropped, so "a\n\n b " gives ["a", "b"].
        val values = f.values.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (!Zone.validName(name)) {
            formError = "That name is not valid. Use @ for the domain itself."
            return
        }
        // Between one minute and one day; the new-record default of 3600 is one hour.
        if (ttl === null || ttl < 60 || ttl > 86400) {
            formError = "The time to live is a number of seconds between 60 and 86400."
            return
        }
        if (values.isEmpty()) {
            formError = "Give at least one value."
            return
        }
        var bad: String? = null
        for (value in values) {
            val problem = Zone.checkValue(type, value)
            if (problem !== null) {
                bad = problem
                break
            }
        }
        if (bad !== null) {
            formError = bad
            return
        }
        formError = ""
        // Checked after validation, so with no domain the form stays open with its error cleared.
        val d = current ?: return
        val edits = mutableListOf<Edit>()
        val original = f.original
        // A renamed or retyped record removes the old set first
        if (original !== null && (original.name != name || original.type != type)) {
            // The delete comes before the set, so the renamed record is not removed right after
            // being written.
            edits.add(Edit(name = original.name, type = original.type, mode = EditMode.DELETE, add = true))
        }
        edits.add(Edit(
            name = name,
            type = type,
            mode = EditMode.SET,
            ttl = ttl,
            values = values,
            add = true
        ))
        val action = if (original == null) {
            "Add a " + Zone.typeWords(type).lowercase() + " record"
        } else {
            "Change the " + Zone.typeWords(original.type).lowercase() + " record for " + Zone.fqdn(original.name, d)
        }
        preview(action, edits)
        // The form closes only once the preview was built; every failed check above keeps it open.
        form = null
    }

    fun previewDelete(s: RRset) {
        val d = current ?: return
        preview(
            "Remove the " + Zone.typeWords(s.type).lowercase() + " record for " + Zone.fqdn(s.name, d),
            listOf(Edit(name = s.name, type = s.type, mode = EditMode.DELETE, add = true))
        )
    }
}
