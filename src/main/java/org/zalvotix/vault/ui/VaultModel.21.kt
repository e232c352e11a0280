package org.zalvotix.vault.ui

import java.time.LocalDate
import java.util.concurrent.CompletableFuture
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.Recovery

class VaultModel(private val platform: VaultPlatform) {

    // ----- recovery sheet (share it / save it / print it) ------------------
    /** Hand the recovery sheet to the system share dialog as a text file. */
    fun shareRecovery() {
        val key = getRecoveryKey() ?: return
        platform.shareText(
            "LibreVault recovery key ${LocalDate.now()}.txt",
            Recovery.sheetText(key, LocalDate.now().toString()),
        ) { saved ->
            setRecoveryMessage(if (saved) "Done. Keep it away from this phone." else "Not shared.")
        }
    }

    /** Save the recovery key as a PNG QR code. */
    fun saveRecoveryQr() {
        val key = getRecoveryKey() ?: return
        platform.saveBytes(
            "LibreVault recovery key ${LocalDate.now()}.png",
            Recovery.qrPng(key),
        ) { saved ->
            setRecoveryMessage(if (saved) "Saved. Keep it away from this computer." else "Not saved.")
        }
    }

    /** Print the recovery sheet. */
    fun printRecovery() {
        val key = getRecoveryKey() ?: return
        platform.printHtml(
            "LibreVault recovery key.html",
            Recovery.sheetHtml(key, LocalDate.now().toString(), true),
        ) { done ->
            setRecoveryMessage(if (done) "Opened to print." else "Not printed.")
        }
    }

    /** Save the recovery sheet to a text file. */
    fun saveRecoveryFile() {
        val key = getRecoveryKey() ?: return
        platform.saveText(
            "LibreVault recovery key ${LocalDate.now()}.txt",
            Recovery.sheetText(key, LocalDate.now().toString()),
        ) { kept ->
            setRecoveryMessage(if (kept) "Saved. Keep it away from this computer." else "Not saved.")
        }
    }

    companion object {
        // --- candidate address guessing ----------------------

        /** Given what the user typed, the addresses we should try, in order.
         *
         *  The rules:
         *   - a bare host gets https tried first; a typed http:// puts http first.
         *   - a scheme together with a port is used exactly as typed.
         *   - otherwise: ports known for this host from saved services, then
         *     9503 and 7345, for both schemes on that host.
         *   - saved services on the same host come before everything else. */
        fun addressCandidates(typed: String, known: List<Pair<String, String>> = emptyList()): List<String> {
            val raw = typed.trim().trimEnd()
            if (raw.isEmpty()) return emptyList()
            val hasScheme = raw.startsWith("http://") || raw.startsWith("https://")
            // schemes to try, in preference order
            val schemeOrder = if (raw.startsWith("http://")) listOf("http", "https") else listOf("https", "http")

            val body = raw.substringAfter("://", raw)   // host[:port][/path...]
            val hostPart = body.substringBefore('/')
            val host = hostPart.substringBefore(':')
            val hasPort = hostPart.contains(':')

            // scheme and port both given: use it as typed
            if (hasScheme && hasPort) return listOf(raw)

            // Ports worth trying, in priority order:
            //  - the port typed, if any
            //  - ports saved services on this host use
            //  - then the two default ports
            val knownPorts = mutableSetOf<String>()
            if (hasPort) knownPorts.add(hostPart.substringAfter(':'))
            for ((s, _) in known) {
                if (hostOf(s) == host) {
                    val p = s.substringAfter("//").substringBefore('/').substringAfter(':', "")
                    if (p.isNotEmpty()) knownPorts.add(p)
                }
            }
            val portsToTry = knownPorts + listOf("9503", "7345")

            // expand: preference scheme first, then fall back to the other, for each port
            val out = mutableListOf<String>()
            val seen = mutableSetOf<String>()
            fun add(u: String) { if (seen.add(u)) out.add(u) }

            for (scheme in schemeOrder) {
                if (!hasPort) add("$scheme://$host")        // portless first
                for (port in portsToTry) add("$scheme://$host:$port")
            }
            // saved services on the same host rank first
            val forHost = known.map { it.first }.filter { hostOf(it) == host }
            return (forHost + out).distinct()
        }

        /** The host part of a URL or bare host. */
        fun hostOf(s: String): String {
            val b = normalise(s).substringAfter("//").substringBefore('/')
            return b.substringBefore(':')
        }

        /** Normalise a user-typed address to a full URL. */
        fun normalise(input: String): String {
            val raw = input.trim().trimEnd()
            return if (raw.startsWith("http://") || raw.startsWith("https://")) raw
                   else "https://$raw"
        }
    }

    /** A prompt to join the server [serverName] as [email]. */
    class JoinPrompt(val serverId: String, val serverName: String, val email: String)

    /** A question about [who]; [answer] completes with the user's reply. */
    class EditionQuestion(
        val who: Candidate,
        val answer: CompletableFuture<Boolean> = CompletableFuture(),
    )

    /** A peer as shown in the UI. */
    class PeerView(
        val id: String,
        val name: String,
        val state: String,
    )

    /** A yes/no question put to the user; [answer] completes with the reply. */
    class ControlAsk(
        val title: String,
        val body: String,
        val answer: CompletableFuture<Boolean> = CompletableFuture(),
        /** Whether the extra [ten] choice is offered. */
        val offerTen: Boolean = false,
        val denyText: String? = null,
    ) {
        @Volatile
        var ten = false
    }

    /** A [Kept] state with an optional note and the time it was taken. */
    class KeptStatus(val state: Kept, val note: String?, val at: Long)

    enum class StartState { CHECKING, OFFER, JOIN_FIRST, SET_UP }
}
