package org.zalvotix.admin.app

import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode

// Namecheap only answers callers on an address whitelisted with it. So a
// POST to the Namecheap API is sent through one of the user's own
// servers, which curls it from there; when none of them gets an answer
// through, it is asked from this computer.
class NamecheapVia(private val c: Controller) : Http {
    // The name of the server the last Namecheap call went through, so the
    // log says it once rather than with every call.
    @Volatile
    var lastVia: String? = null
        private set
    @Volatile
    private var relayError: String? = null

    // When each address was last refused by Namecheap: for
    // REFUSED_FOR_MS it is tried after the others.
    private val refusedAt = ConcurrentHashMap<String, Long>()

    /**
     * A server is used only when reachable over SSH and it has a public IPv4 address to put in
     * ClientIp.
     */
    private fun ready(s: Server): Boolean =
        c.hasSsh(s) &&
            c.reach[s.id].let { it == Reach.ONLINE } &&
            c.sshMode[s.id] == SshMode.OK &&
            address(s) != null

    // The server a Namecheap call is tried through first.
    fun server(): Server? = servers().firstOrNull()

    // Where a Namecheap call goes to, in the order it is tried: the
    // server chosen in the settings when it is ready, then the other
    // ready servers, those running ZalvoTix first and then by name.
    // Each address is asked once, and addresses refused lately go last.
    fun servers(): List<Server> {
        val all = c.servers.toList()
        val chosen = c.settings.namecheapVia
        val asked = chosen?.let { all.find { s -> it == s.id }?.takeIf(::ready) }
        val rest = all.filter { ready(it) && it.id != asked?.id }
            .sortedWith(
                compareByDescending<Server> { it.runsZalvoTix == true }
                    .thenBy { it.name.lowercase() }
            )
        val now = c.p.now()
        // distinctBy keeps the first server per address, so the chosen one wins. The stable sort
        // then moves addresses refused within REFUSED_FOR_MS to the end, in their order.
        return (listOfNotNull(asked) + rest).distinctBy(::address)
            .sortedWith(compareBy { s -> if ((refusedAt[address(s)] ?: 0L) > now - REFUSED_FOR_MS) 1 else 0 })
    }

    // The public IPv4 address a server asks from: the address its DNS
    // should point at, else its host when that isn't a private one.
    fun address(s: Server): String? =
        c.dnsWanted.ipOf(s).takeIf { it != null && IPV4.matches(it) }
            ?: s.host.takeIf { IPV4.matches(it) && !it.startsWith("100.") && !it.startsWith("10.") && !it.startsWith("192.168.") }

    // Everything but a Namecheap POST goes straight.
    override fun get(url: String, insecure: Boolean, timeoutMs: Int) =
        c.p.http.get(url, insecure, timeoutMs)
    override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int) =
        request("POST", url, headers, body, timeoutMs)

    override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int): HttpResult {
        if (method == "POST" && NAMECHEAP.matches(url)) {
            for (via in servers()) {
                val addr = address(via) ?: continue
                // The ClientIp field has to name the address the call
                // comes from, which is now this server's.
                val sent = CLIENT_IP.replace(body) { "${it.groupValues[1]}ClientIp=$addr" }
                val answer = runCatching { relay(via, url, sent, timeoutMs) }.getOrNull()
                // Namecheap can report the refusal inside a 2xx answer, so the body is checked
                // too.
                if (answer != null && answer.code in 200..299 && !refusedAddress(answer.body)) {
                    refusedAt.remove(addr) // working again: stop holding it back
                    if (lastVia != via.name) c.p.log("namecheap: requests go through ${via.name} (${addr})")
                    lastVia = via.name
                    return answer
                }
                // Refused: this address goes last for a while.
                if (answer != null && refusedAddress(answer.body)) refusedAt[addr] = c.p.now()
                // relay() leaves its reason here just before it throws, so it is read straight
                // after.
                val tried = relayError
                val why = when {
                    answer == null -> "no answer" + if (tried == null) "" else ": $tried"
                    refusedAddress(answer.body) -> "address not allowed"
                    else -> "error ${answer.code}: " + answer.body.replace(Regex("\\s+"), " ").take(160)
                }
                c.p.log("namecheap: through ${via.name} ($addr) didn't work ($why); asking from this computer")
            }
        }
        // Cleared so the next call that goes through a server logs it again.
        lastVia = null
        // Ask from this computer.
        return c.p.http.request(method, url, headers, body, timeoutMs)
    }

    // One attempt: this body, through this server's own curl, marked
    // with the code it answered.
    private fun relay(server: Server, url: String, form: String, timeoutMs: Int): HttpResult {
        relayError = null
        // Example: 30_000 ms gives 30 s, 2_000 gives 5, 120_000 gives 60. The SSH call gets 15 s
        // beyond timeoutMs, so curl's limit is always reached first.
        val secs = (timeoutMs / 1000).coerceIn(5, 60)
        // The form goes in on stdin, keeping it out of the command line. -w appends a newline,
        // MARK and the status code.
        val run = c.ssh.run(SshCall(
            to = SshTo.OfServer(server),
            who = c.bank.who(server),
            command = "curl -sS --max-time $secs -X POST -H 'Content-Type: application/x-www-form-urlencoded' --data-binary @- -w '\\n$MARK%{http_code}' '$url'",
            stdin = form,
            timeoutMs = timeoutMs + 15_000))
        // The last mark is taken, so a body containing it still splits right.
        // "<xml>\n#lp-http:200" gives code 200 and body "<xml>".
        val at = run.out.lastIndexOf("\n$MARK")
        if (at < 0) {
            relayError = "exit ${run.exit}" + (if (run.timedOut) ", timed out" else "") + ": " + run.err.replace(Regex("\\s+"), " ").take(120)
            error("no answer")
        }
        // An unreadable code becomes 0, which counts as a failed call.
        return HttpResult(run.out.substring(at + 1 + MARK.length).trim().toIntOrNull() ?: 0, run.out.substring(0, at))
    }

    companion object {
        private const val MARK = "#lp-http:"
        /**
         * Ten minutes.
         */
        const val REFUSED_FOR_MS = 10 * 60_000L
        private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")
        private val NAMECHEAP = Regex("""https://api(\.sandbox)?\.namecheap\.com/xml\.response""")
        private val CLIENT_IP = Regex("(^|&)ClientIp=[^&]*")

        // Namecheap's own answer to asking from an address it doesn't
        // have whitelisted.
        fun refusedAddress(body: String) =
            body.contains("Invalid request IP") || Regex("Number=\"10111(47|50)\"").containsMatchIn(body)
    }
}
