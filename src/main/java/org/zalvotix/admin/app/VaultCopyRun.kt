package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.cancellation.CancellationException
import org.zalvotix.admin.vpn.EngineWire

/**
 * One run of turning a vault copy on or off. Its fields are Compose state.
 * [ops] carries it out.
 */
class VaultCopyRun(
    val serverId: String,
    val serverName: String,
    val backupName: String,
    val turningOn: Boolean,
    private val ops: VaultCopyOps,
) {
    enum class State { WAITING, NOW, DONE, FAILED }
    class Step(val label: String) { var state: State by mutableStateOf(State.WAITING) }

    /** The steps, in order: what each machine does. */
    val steps = mutableStateListOf<Step>().apply {
        if (turningOn) {
            add(Step("$backupName makes a key for the copy"))
            add(Step("$serverName allows that key to read the vault"))
            add(Step("$backupName takes the first copy and starts it"))
        } else {
            add(Step("$backupName stops and deletes the copy"))
            add(Step("$serverName takes the key away"))
        }
    }

    var running by mutableStateOf(false)

    /** A note on what is being waited on. */
    var waitingNote: String? by mutableStateOf(null)

    var message: String by mutableStateOf("")

    var outcome: CopyOutcome by mutableStateOf(CopyOutcome.NONE)

    /**
     * running alone is not enough: a run counts as finished only once finish has set an outcome.
     */
    val finished: Boolean get() = !running && outcome != CopyOutcome.NONE

    /** The change itself reached its end, with or without a leftover key. */
    val done: Boolean
        get() = outcome == CopyOutcome.DONE || outcome == CopyOutcome.DONE_LEFTOVER

    /** The result of the finished run. */
    var result: CopyResult? = null
        private set

    private var keyConfirmed = false // the backup machine's key was received
    private var allowed = false // an allow was sent to the server
    private var madeKey = false // a key may exist on the backup machine

    /** Runs one operation; an exception counts as a failed call. */
    private suspend fun safe(f: suspend () -> VcOut): VcOut = try { f() } catch (e: CancellationException) { throw e } catch (_: Exception) { VcOut(1, "", true) }

    /**
     * One plain sentence for a failed step. A failure on the server names the server.
     */
    private fun why(o: VcOut, who: String): String {
        // A failure that came from the server names the server, whoever was asked.
        val name = if (o.onServer) serverName else who
        return when {
            o.refused -> "$name refused this device's login."
            o.unreachable -> "$name didn't answer."
            o.exit == 3 -> "$name doesn't have what this needs."
            else -> "$name couldn't do it."
        }
    }

    /**
     * Take back what was set before a failure: the allow on the server first,
     * then the key on the backup machine. Returns what could not be taken away.
     */
    private suspend fun undo(): List<String> {
        val could = mutableListOf<String>()
        // The allow is revoked before the key is removed, so the server stops accepting the key
        // first.
        if (allowed) {
            if (!safe { ops.revoke() }.ok) could += "the key on $serverName"
        }
        if (madeKey) {
            val r = safe { ops.remove() }
            // A failed remove counts as a leftover only when the key was confirmed or the machine
            // didn't answer; otherwise nothing is reported for it.
            if (!r.ok && (keyConfirmed || r.unreachable)) could += "the key on $backupName"
        }
        return could
    }

    private fun finish(o: CopyOutcome, msg: String, r: CopyResult): CopyResult {
        outcome = o; message = msg; result = r; running = false
        return r
    }

    private suspend fun stopOn(step: Int, because: String): CopyResult {
        steps[step].state = State.FAILED
        // Taken before undo: with neither flag set, nothing was ever sent that could change either
        // machine.
        val untouched = !madeKey && !allowed
        val up = undo()
        val tail = if (untouched) "Nothing was changed." else "Nothing was left behind."
        return when {
            up.isEmpty() -> finish(CopyOutcome.ROLLED_BACK, "$because $tail", CopyResult(false, "$because $tail"))
            else -> {
                // list what is still standing and point at the way out
                val what = up.joinToString(" and ")
                finish(
                    CopyOutcome.ROLLBACK_FAILED,
                    "$because Putting things back didn't finish: $what could not be taken away. Turn the copy off to try again.",
                    CopyResult(false, "$because Not everything could be put back."),
                )
            }
        }
    }

    /** Runs the whole change; each step's state is updated as it goes. */
    suspend fun go(): CopyResult {
        // Every path through turnOn and turnOff ends in finish, which sets this back to false; a
        // cancelled run sets it here.
        running = true
        return try { if (turningOn) turnOn() else turnOff() } catch (e: CancellationException) { running = false; throw e }
    }

    private suspend fun turnOn(): CopyResult {
        // 1. the backup machine makes a key
        steps[0].state = State.NOW
        // Set before the call so that a throw or lost answer still makes undo try to remove a key
        // that may have been made.
        madeKey = true
        var o = safe { ops.prepare() }
        // when nothing came back (or a server answered instead), no key was made
        if (o.neverReached || o.onServer) madeKey = false
        val p = o.takeIf { it.ok }?.json()?.let { j ->
            runCatching { EngineWire.json.decodeFromString(VcPrepared.serializer(), j) }.getOrNull()
        }
        if (p == null || p.publicKey.isBlank() || p.from.isBlank()) {
            val because = if (o.ok) "$backupName gave an answer that wasn't understood."
                          else why(o, backupName)
            return stopOn(0, because)
        }
        steps[0].state = State.DONE
        // Only a decoded answer with a non-blank key and source confirms the key.
        keyConfirmed = true

        // 2. the server allows the key to read the vault
        steps[1].state = State.NOW
        // Set before the call for the same reason: a failed or half-finished allow is still
        // revoked on undo.
        allowed = true
        o = safe { ops.allow(p.publicKey, p.from) }
        if (!o.ok) {
            // An exit of 3 here replaces the general wording from why with a specific one about
            // LibreVault.
            val because = if (o.exit == 3) "$serverName doesn't run LibreVault."
                          else why(o, serverName)
            return stopOn(1, because)
        }
        steps[1].state = State.DONE

        // 3. the backup machine takes the first copy
        steps[2].state = State.NOW
        o = safe { ops.activate() }
        val act = o.takeIf { it.ok }?.json()?.let { j ->
            runCatching { EngineWire.json.decodeFromString(VcActivated.serializer(), j) }.getOrNull()
        }
        // All three fields must be present and the port positive, or the copy counts as failed and
        // is rolled back.
        if (act == null || act.address.isBlank() || act.port <= 0 || act.certSha256.isBlank()) {
            val because = if (o.ok) "$backupName gave an answer that wasn't understood."
                          else why(o, backupName)
            return stopOn(2, because)
        }
        steps[2].state = State.DONE
        return finish(
            CopyOutcome.DONE,
            "$backupName keeps a read-only copy of the vault on $serverName.",
            CopyResult(true, address = act.address, port = act.port, certSha256 = act.certSha256),
        )
    }

    private suspend fun turnOff(): CopyResult {
        // 1. the backup machine stops and deletes the copy
        steps[0].state = State.NOW
        val r = safe { ops.remove() }
        // A failed remove ends the run at once; the server's key is left alone and the copy stays
        // on.
        if (!r.ok) {
            steps[0].state = State.FAILED
            return finish(
                CopyOutcome.STOPPED,
                "${why(r, backupName)} The copy is still on.",
                CopyResult(false, "The copy is still on."),
            )
        }
        steps[0].state = State.DONE

        // 2. the server takes the key away
        steps[1].state = State.NOW
        val x = safe { ops.revoke() }
        // The copy is already gone, so this still returns success, with the outcome marking the
        // key left on the server.
        if (!x.ok) {
            steps[1].state = State.FAILED
            return finish(
                CopyOutcome.DONE_LEFTOVER,
                "The copy is gone. $serverName didn't answer when asked to take the " +
                    "key away; it opens nothing now, and it is removed the next time " +
                    "the copy is turned off or on.",
                CopyResult(true, "The copy is gone."),
            )
        }
        steps[1].state = State.DONE
        return finish(CopyOutcome.DONE, "The copy is gone from $backupName.", CopyResult(true, "The copy is gone."))
    }
}
