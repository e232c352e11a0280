package org.zalvotix.admin.app

import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.alphavps.SessionPage
import org.zalvotix.admin.web.WebPolicy

/**
 * Signs a hidden page into Authelia. [opener] takes a start url and hands back
 * its page, or null when it would not open.
 *
 * Up to two distinct http start urls are tried. On each, the page is watched
 * until its address shows the Authelia gate; the credentials are then laid out
 * and the answer read back, retried after the pauses in [retryMs] when the
 * page was not ready, the login was refused or no clear answer came.
 */
class AutheliaSignIn(
    private val opener: SsoOpener,
    // Suspends for the given milliseconds.
    private val wait: suspend (Long) -> Unit = { delay(it) },
    private val log: (String) -> Unit = {},
    // The tries, with the pause before each; a pause of 0 means no wait.
    private val retryMs: List<Long> = listOf(0, 2500, 4500),
    // How long the find step gets to see the gate.
    private val findGateMs: Long = 15_000,
    // How long each try gets to answer before it counts as dropped.
    private val answerMs: Long = 10_000,
) {
    /** The gate origin found by the last run, null until one is found. */
    var gate: String? = null
        private set

    suspend fun run(starts: List<String>, user: String, password: String): SsoOutcome {
        // Reset so a failed run leaves no gate from an earlier run.
        gate = null
        if (user.isBlank() || password.isEmpty()) return SsoOutcome.FAILED
        // Duplicates go before take(2), so a repeated url never uses the second slot.
        val firstUrls = starts.filter { it.startsWith("http") }.distinct().take(2)
        // Set once a page opened but showed no gate.
        var openedWithoutGate = false
        for (startUrl in firstUrls) {
            // A throwing opener counts like null: the url is skipped and not counted as opened.
            val hidden = runCatching { opener.open(startUrl) }.getOrNull() ?: continue
            try {
                val found = findGate(hidden, startUrl)
                if (found != null) {
                    gate = found
                    return signIn(hidden, found, user, password, startUrl)
                }
            } finally {
                runCatching { hidden.close() }
            }
            openedWithoutGate = true
        }
        // NO_AUTHELIA needs at least one page opened; when none opened, the result is FAILED.
        return if (openedWithoutGate) SsoOutcome.NO_AUTHELIA else SsoOutcome.FAILED
    }

    private suspend fun findGate(hidden: SsoPage, startUrl: String): String? {
        var waited = 0L
        // Since the bound is inclusive, 15000 ms gives 31 looks at the address with 30 pauses of
        // 500 ms.
        while (waited <= findGateMs) {
            val address = hidden.address?.let { WebPolicy.gateOrigin(startUrl, it) }
            if (address != null) return address
            wait(500); waited += 500
        }
        return null
    }

    private suspend fun signIn(
        hidden: SsoPage, gate: String, user: String, password: String, startUrl: String,
    ): SsoOutcome {
        retryMs.forEachIndexed { index, pause ->
            if (pause > 0) wait(pause)
            val started = ask(hidden, SsoScript.start(gate, user, password, startUrl), 5_000)
            // A start that times out or answers anything but "sent" skips the answer read for this
            // try.
            if (SessionPage.unwrap(started) != "sent") {
                log("sso: the sign-in page was not ready")
                return@forEachIndexed
            }
            when (SsoScript.parse(readAnswer(hidden))) {
                SsoScript.Reply.Ok -> {
                    log("sso: signed in to Authelia")
                    wait(1_500)
                    return SsoOutcome.SIGNED_IN
                }
                SsoScript.Reply.Second -> {
                    log("sso: Authelia wants a second factor")
                    wait(1_500)
                    return SsoOutcome.SECOND_FACTOR
                }
                SsoScript.Reply.Stop -> {
                    log("sso: Authelia asked to stop")
                    return SsoOutcome.FAILED
                }
                // A refusal or an unclear answer: the next try lays the
                // credentials out again.
                SsoScript.Reply.Refused ->
                    log("sso: refused, try ${index + 1} of ${retryMs.size}")
                SsoScript.Reply.Other ->
                    log("sso: no clear answer, try ${index + 1} of ${retryMs.size}")
            }
        }
        return SsoOutcome.FAILED
    }

    /**
     * Polls the page's answer slot until it fills or [answerMs] runs out;
     * null when nothing arrived in time.
     */
    private suspend fun readAnswer(hidden: SsoPage): String? {
        var waited = 0L
        // At 400 ms a poll, 10000 ms gives 26 reads before null.
        while (waited <= answerMs) {
            // The script clears the slot as it reads it, so a later poll never sees the same
            // answer twice.
            val raw = ask(hidden, "(function(){var v=window.__lpSso;" +
                "if(v){window.__lpSso=null}return v||''})()", 3_000)
            if (!SessionPage.unwrap(raw).isNullOrEmpty()) return raw
            wait(400); waited += 400
        }
        return null
    }

    private suspend fun ask(hidden: SsoPage, js: String, ms: Long): String? =
        withTimeoutOrNull(ms) {
            suspendCancellableCoroutine { cont ->
                var done = false
                val asked = hidden.eval(js) { result ->
                    if (!done) { done = true; cont.resume(result) }
                }
                // eval returning false means the script was not taken, so the try resumes with
                // null. The done flag keeps a callback that also fires from resuming the coroutine
                // a second time.
                if (!asked && !done) { done = true; cont.resume(null) }
            }
        }
}
