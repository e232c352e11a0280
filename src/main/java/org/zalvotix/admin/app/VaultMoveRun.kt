package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A vault move in progress (or just finished): every step the server reported so far,
 * and the outcome and message that follow the steps.
 */
class VaultMoveRun(val serverId: String, val serverName: String, val d: MoveDirection) {
    /** One step the server reported. The label is what to show. */
    class Step(val n: Int, val label: String)

    /** What the move finished as. [NONE] while it still runs. */
    enum class Outcome { NONE, DONE, ALREADY, ROLLED_BACK, REFUSED, UNKNOWN, OLD }

    val steps = mutableStateListOf<Step>()
    /** The step count announced by the latest step line. */
    var total by mutableStateOf(0)
    var running by mutableStateOf(false)
    var outcome by mutableStateOf(Outcome.NONE)
    /** One sentence saying what happened. */
    var message by mutableStateOf("")

    // The save and its recovery details, parsed out of the answer once it lands.
    var accounts: Int? by mutableStateOf(null)
    var items: Int? by mutableStateOf(null)
    var keptData: String? by mutableStateOf(null)
    var installedTarget by mutableStateOf(false)

    /**
     * Holds the text after the last newline seen, so a line split across chunks is parsed once,
     * when whole.
     */
    private val pending = StringBuilder()
    val finished: Boolean get() = !running && outcome != Outcome.NONE

    /** Turn a chunk of channel output into steps. Partial lines are held back until
     *  their newline arrives. */
    fun feed(chunk: String) {
        pending.append(chunk)
        while (true) {
            val nl = pending.indexOf("\n")
            if (nl < 0) break
            val line = pending.substring(0, nl)
            // Removing nl + 1 drops the newline too, so the next search starts on the following
            // line.
            pending.delete(0, nl + 1)
            // A step number already listed keeps its first label; total still follows the latest
            // step line.
            VaultMoveCli.step(line)?.let { (n, of, label) ->
                if (steps.none { it.n == n }) steps.add(Step(n, label))
                total = of
            }
        }
    }

    /**
     * Settle the outcome once the channel is gone, from everything it printed: the steps,
     * the outcome JSON, or whether the server stopped answering. [unreachable] only
     * matters when no answer arrived at all.
     */
    fun finish(out: String, exit: Int, unreachable: Boolean) {
        // Cleared before any return, so every path below leaves the run not running.
        running = false
        // Re-read the whole output for steps the feed may have missed.
        for (line in out.lineSequence()) VaultMoveCli.step(line)?.let { (n, of, label) ->
            if (steps.none { it.n == n }) steps.add(Step(n, label))
            total = of
        }
        val answer = VaultMoveCli.answer(out)
        if (answer == null) {
            when {
                // Checked before unreachable, so an old server is reported as OLD even if the
                // channel dropped.
                VaultMoveCli.tooOld(out) -> { outcome = Outcome.OLD
                    message = "$serverName needs a newer ZalvoTix for this. Update it, then try again." }
                unreachable -> { outcome = Outcome.UNKNOWN
                    message = "$serverName stopped answering. The move on the server is all-or-nothing, so it either finished or put everything back; open ${d.fromName} to check." }
                else -> { outcome = Outcome.UNKNOWN
                    message = "$serverName didn't give a clear answer. The move is all-or-nothing; open ${d.fromName} and ${d.toName} to see where they stand." }
            }
            return
        }
        accounts = finishNum(answer, "accounts"); items = finishNum(answer, "items")
        // A blank kept_data is stored as null rather than an empty string.
        keptData = MoveCli.str(answer, "kept_data").ifBlank { null }
        installedTarget = MoveCli.bool(answer, "installed_target")
        val error = MoveCli.str(answer, "error")
        when {
            // Must come before the plain ok case, or ok with already_done would read as DONE.
            MoveCli.bool(answer, "ok") && MoveCli.bool(answer, "already_done") -> {
                outcome = Outcome.ALREADY
                message = "${d.toName} already holds the same accounts and items. Nothing was changed." }
            MoveCli.bool(answer, "ok") -> { outcome = Outcome.DONE
                message = "${count()} now in ${d.toName} on $serverName. ${d.fromName} is stopped with its data kept; nothing was deleted on either side." }
            // Only reached when ok is false.
            MoveCli.bool(answer, "rolled_back") -> { outcome = Outcome.ROLLED_BACK
                message = "${plainError(error)} Everything was put back; ${d.fromName} is running as before." }
            else -> { outcome = Outcome.REFUSED
                message = "${plainError(error)} Nothing was changed." }
        }
    }

    private fun count(): String {
        val a = accounts; val i = items
        // If either count is missing or not a plain number, a generic subject is used instead.
        if (a == null || i == null) return "The passwords"
        // For 1 account and 3 items this reads "1 account and 3 items".
        return "${a} ${if (a == 1) "account" else "accounts"} and ${i} ${if (i == 1) "item" else "items"}"
    }

    // Reads a JSON number as an Int; a quoted string or a non-primitive gives null.
    private fun finishNum(obj: JsonObject, key: String): Int? =
        (obj[key] as? JsonPrimitive)?.takeIf { !it.isString }
            ?.content?.toIntOrNull()
    // Shows the server's error as a sentence: first letter capitalised, ending in a full stop.
    private fun plainError(e: String): String {
        if (e.isBlank()) return "It didn't finish."
        val trimmed = e.trim()
        val capped = trimmed.replaceFirstChar { it.uppercase() }
        // Example: "  disk full " becomes "Disk full."; text already ending in a full stop is kept
        // as is.
        return if (capped.endsWith(".")) capped else "$capped."
    }
}
