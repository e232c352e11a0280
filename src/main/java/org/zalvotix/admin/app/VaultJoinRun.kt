/*
 * Builds the Compose-observable state of one join run from the command's streamed output and its
 * final answer. feed splits incoming chunks into whole lines, and take turns recognised step lines
 * into unique Step entries plus the latest total. finish re-reads the full output, parses the JSON
 * answer and sets the outcome, the counts and a user-facing message. Nothing here sets running to
 * true, but finish always clears it and always sets an outcome other than NONE, so finished is
 * true afterwards.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonPrimitive

/**
 * One run of "join Vaultwarden into the LibreVault server", built up from the command's live output.
 */
class VaultJoinRun(
    val serverId: String,
    val serverName: String,
) {
    /**
     * Holds steps in the order they were first seen, with at most one entry per step number.
     */
    val steps = mutableStateListOf<Step>()
    /**
     * Each step line overwrites this value, so the last step line seen sets it.
     */
    var total by mutableStateOf(0)
    var running by mutableStateOf(false)
    var outcome by mutableStateOf(Outcome.NONE)
    var message by mutableStateOf("")

    /**
     * Stays null when the answer lacks the key or gives it as a JSON string, as finishNum decides.
     */
    var accounts by mutableStateOf<Int?>(null)
    var items by mutableStateOf<Int?>(null)
    var keptData by mutableStateOf<String?>(null)

    val finished: Boolean get() = !running && outcome != Outcome.NONE
    val ok: Boolean get() = outcome == Outcome.DONE || outcome == Outcome.ALREADY

    /** Output that has not reached its newline yet; only whole lines are handed to [take]. */
    private var pending = StringBuilder()

    /**
     * Example: feeding "a\nb" hands "a" to take and keeps "b" in pending until a later chunk
     * brings its newline.
     */
    fun feed(chunk: String) {
        pending.append(chunk)
        while (true) {
            val nl = pending.indexOf("\n")
            if (nl < 0) return
            val line = pending.substring(0, nl)
            pending.delete(0, nl + 1)
            take(line)
        }
    }

    /** Adds a reported step once, by its number, and keeps the step count up to date. */
    private fun take(line: String) {
        // The result of VaultMoveCli.step is used as (step number, total, label); lines it does
        // not recognise are dropped.
        val step = VaultMoveCli.step(line) ?: return
        if (steps.none { it.n == step.first }) steps.add(Step(step.first, step.third))
        total = step.second
    }

    fun finish(out: String, exit: Int, unreachable: Boolean) {
        running = false

        // Steps already seen through the feed are skipped by take.
        out.lineSequence().forEach(::take)

        // A null answer means no parsable result, and the tooOld check takes precedence over the
        // unreachable flag.
        val answer = VaultJoinCli.answer(out)
        if (answer == null) {
            if (VaultMoveCli.tooOld(out)) {
                outcome = Outcome.OLD
                message = "$serverName needs a newer ZalvoTix for this. Update it, then try again."
            } else when (unreachable) {
                true -> {
                    outcome = Outcome.UNKNOWN
                    message = "$serverName stopped answering. The join is all or nothing, so it either " +
                        "finished or put everything back. Open Vaultwarden and LibreVault server to check."
                }
                false -> {
                    outcome = Outcome.UNKNOWN
                    message = "$serverName didn't give a clear answer. The join is all or nothing. " +
                        "Open Vaultwarden and LibreVault server to see where they stand."
                }
            }
            return
        }

        accounts = finishNum(answer, "accounts")
        items = finishNum(answer, "items")
        // A blank kept_data value becomes null rather than an empty string.
        keptData = MoveCli.str(answer, "kept_data").takeIf { it.isNotBlank() }
        val error = MoveCli.str(answer, "error")

        when {
            // The order of these cases matters: already_done counts only together with ok, and ok
            // is tested before rolled_back.
            MoveCli.bool(answer, "ok") && MoveCli.bool(answer, "already_done") -> {
                outcome = Outcome.ALREADY
                message = "The two vaults on $serverName were already joined. Nothing was changed."
            }
            MoveCli.bool(answer, "ok") -> {
                outcome = Outcome.DONE
                message =
                    "${count()} are now in the LibreVault server on $serverName. Vaultwarden's " +
                        "address still works. Nothing was deleted."
            }
            MoveCli.bool(answer, "rolled_back") -> {
                outcome = Outcome.ROLLED_BACK
                message = plain(error) + " Everything was put back; Vaultwarden and the LibreVault server run as before."
            }
            else -> {
                outcome = Outcome.REFUSED
                message = plain(error) + " Nothing was changed."
            }
        }
    }

    private fun finishNum(
        answer: kotlinx.serialization.json.JsonObject,
        key: String,
    ): Int? {
        // Example: 3 gives 3, while "3" gives null because it is a string; 3.5 also gives null
        // through toIntOrNull.
        val raw = answer[key] as? JsonPrimitive ?: return null
        if (raw.isString) return null
        return raw.content.toIntOrNull()
    }

    /**
     * Example: accounts 1 and items 12 give "1 account and 12 items"; if either count is null, the
     * generic wording is used instead.
     */
    private fun count(): String {
        val accounts = accounts ?: return "All the passwords"
        val items = items ?: return "All the passwords"
        val who = if (accounts == 1) "account" else "accounts"
        val what = if (items == 1) "item" else "items"
        return "$accounts $who and $items $what"
    }

    /**
     * Example: " disk full " becomes "Disk full.", and a blank error becomes the fixed sentence.
     */
    private fun plain(error: String): String {
        if (error.isBlank()) return "It didn't finish."
        val s = error.trim().replaceFirstChar { it.uppercase() }
        return if (s.endsWith(".")) s else "$s."
    }

    class Step(val n: Int, val label: String)

    enum class Outcome { NONE, DONE, ALREADY, ROLLED_BACK, REFUSED, UNKNOWN, OLD }
}
