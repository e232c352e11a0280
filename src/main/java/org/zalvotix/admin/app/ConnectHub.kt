package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

/**
 * LibreConnect in the app: tells whether a server needs a relay, asks the
 * agent for its status, gets a join code from a relay server and enrols a
 * server with it over SSH.
 */
class ConnectHub(private val c: Controller) {
    val exposure = mutableStateMapOf<String, Exposure>()
    /** server id -> its agent's answer to `status --json` */
    val states = mutableStateMapOf<String, ConnectState>()
    var working by mutableStateOf(false)
    var message by mutableStateOf("")

    // A join code is lpc1-<8 base32>-<32 base32>, optionally followed by @host:port.
    // Checked before it reaches a shell: this is a free-text box.
    private val codeRegex = Regex("""lpc1-[a-z2-7]{8}-[a-z2-7]{32}""")
    /**
     * Only letters, digits, dots, hyphens and an optional :port pass, because the relay is pasted
     * into the shell script inside single quotes.
     */
    private val relayRegex = Regex("""[A-Za-z0-9.-]{1,253}(:[0-9]{1,5})?""")

    /**
     * A leading hyphen is refused so the relay can't be read as an option to enrol, and a dot is
     * required, so a bare name like "localhost" fails. "relay.example.org:7443" passes.
     */
    fun relayOk(r: String) = relayRegex.matches(r.trim()) && !r.trim().startsWith("-") && r.trim().contains('.')
    fun codeOk(code: String): Boolean {
        // Uppercase pasted codes pass, and the @host:port suffix is not checked here.
        val c = code.trim().substringBefore('@').lowercase()
        return codeRegex.matches(c)
    }

    /** PUBLIC if any address is not private, UNKNOWN when there are no addresses. */
    fun classify(addresses: List<String>): Exposure = when {
        addresses.isEmpty() -> Exposure.UNKNOWN
        // One public address is enough to make the server PUBLIC, even when the others are
        // private.
        addresses.any { !Commands.isPrivateAddress(it) } -> Exposure.PUBLIC
        else -> Exposure.BEHIND_ROUTER
    }

    /** The kind of connection a server with this exposure should use. */
    fun suggest(e: Exposure): ConnectKind = when (e) {
        // UNKNOWN gets no suggested relay, just like PUBLIC.
        Exposure.BEHIND_ROUTER -> ConnectKind.OWN_RELAY
        else -> ConnectKind.NOT_NEEDED
    }

    fun line(e: Exposure): String = when (e) {
        Exposure.PUBLIC -> "This server has a public address, so devices can reach it directly."
        Exposure.BEHIND_ROUTER ->
            "This server is behind a router, so a relay is how you reach it from outside."
        Exposure.UNKNOWN -> "The app can't tell where this server sits. A relay does no harm if it is behind a router."
    }

    /**
     * Classifies the server from its global IPv4 addresses over SSH, or, without
     * an SSH login, from the address the app reaches it at.
     */
    suspend fun detect(s: Server): Exposure {
        if (!c.hasSsh(s)) {
            // A blank host with no SSH target gives an empty list, so the result is UNKNOWN.
            val a = Commands.sshTarget(s, c.hosts)?.first ?: s.host.takeIf { it.isNotBlank() }
            return classify(listOfNotNull(a)).also { exposure[s.id] = it }
        }
        val r = c.caps.run(s, """
            PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            ip -4 -o addr show scope global 2>/dev/null | awk '{print "addr=" ${'$'}4}' | cut -d/ -f1; echo addr-end
        """.trimIndent() + "\n", 20)
        // Only lines starting with addr= count, so banners or sudo noise in the output are
        // ignored.
        val addrs = r.out.lineSequence().map { it.trim() }
            .filter { it.startsWith("addr=") }.map { it.removePrefix("addr=") }.toList()
        return classify(addrs).also { exposure[s.id] = it }
    }

    /** The agent's answer to `status --json`; null when the output isn't JSON. */
    suspend fun status(s: Server): ConnectState? {
        val r = c.caps.run(s, LpCli.script(arrayOf("security", "connect", "status", "--json"), 30), 45)
        // When the output isn't JSON, any earlier entry in states is left as it was.
        val j = LpCli.json(r.out) ?: return null
        return ConnectState(
            enrolled = j.bool("enrolled"),
            enabled = j.bool("enabled"),
            relay = j.str("relay"),
            state = j.str("state"),
        ).also { states[s.id] = it }
    }

    /**
     * A missing or non-string field reads as "".
     */
    private fun JsonObject.str(n: String) = (this[n] as? JsonPrimitive)?.contentOrNull.orEmpty()
    /**
     * A missing or non-boolean field reads as false.
     */
    private fun JsonObject.bool(n: String) = (this[n] as? JsonPrimitive)?.booleanOrNull == true

    /**
     * Take a server into a flock through a relay, end to end over SSH: turn on
     * LibreConnect's private network if it is off, hand over the code, then prove
     * it from the agent's own `status --json` rather than from "the command exited 0".
     *
     * `zalvotix security connect enrol` reads the code on STDIN, so the code
     * is not an argument in the process list.
     */
    /** Turns the relay on for [s]; false when it didn't, with the reason in [message]. */
    suspend fun useRelay(s: Server, relay: String, code: String): Boolean {
        val err = turnOn(s, relay, code)
        if (err != null) message = err
        return err == null
    }

    suspend fun turnOn(s: Server, relay: String, code: String): String? {
        if (working) return "Already working."
        val relay2 = relay.trim()
        // The code is lowercased and any @host:port suffix is dropped, since the relay travels
        // separately. After codeOk, only [a-z2-7] and hyphens reach the quoted shell text.
        val code2 = code.trim().lowercase().substringBefore('@')
        if (!relayOk(relay2)) return "The relay's address looks wrong."
        if (!codeOk(code2)) return "That isn't a join code (they start with lpc1-)."
        if (!c.hasSsh(s)) return "The app needs an SSH login to ${s.name}."
        // Clearing message keeps an earlier result from showing during this run.
        working = true; message = ""
        try {
            // `lpx` runs zalvotix as the CHECK_USER named in the CLI script, under a
            // 120 s timeout. If enrol fails because the private network is off,
            // `security vpn on` runs and enrol is tried once more.
            var r = c.caps.run(s, """
            PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            lp=${'$'}(command -v zalvotix) || { echo lp-no-cli; exit 127; }
            mgr=${'$'}(sed -n 's/^CHECK_USER="\([^"]*\)".*/\1/p' "${'$'}lp" | head -1)
            lpx() { if [ -n "${'$'}mgr" ] && [ "${'$'}mgr" != "${'$'}(id -un)" ]; then if [ "${'$'}(id -u)" = 0 ]; then runuser -u "${'$'}mgr" -- timeout 120 zalvotix "${'$'}@"; else sudo -n runuser -u "${'$'}mgr" -- timeout 120 zalvotix "${'$'}@"; fi; else timeout 120 zalvotix "${'$'}@"; fi; }
            out=${'$'}(printf '%s\n' '$code2' | lpx security connect enrol '$relay2' 2>&1); rc=${'$'}?
            if [ ${'$'}rc != 0 ] && printf '%s' "${'$'}out" | grep -qi 'private network on first'; then lpx security vpn on </dev/null >/dev/null 2>&1; echo lp-vpn-turned-on; out=${'$'}(printf '%s\n' '$code2' | lpx security connect enrol '$relay2' 2>&1); rc=${'$'}?; fi
            echo "lp-connect-rc=${'$'}rc"; printf '%s\n' "${'$'}out" | tail -3
        """.trimIndent() + "\n", 180)

            if (r.out.contains("lp-no-cli")) {
                return "ZalvoTix isn't on ${s.name}.".also { message = it; working = false }
            }
            // When the marker is missing (SSH failed, or the script stopped early), rc is null,
            // which is not 0, so this counts as a failure.
            val rc = Regex("lp-connect-rc=(\\d+)").find(r.out, 0)
                ?.groupValues?.get(1)?.toInt()
            if (rc != 0) {
                // The last non-blank output line other than the rc marker, cut to 160 characters,
                // stands in as the error. An empty output falls back to a generic sentence.
                return (r.out.lineSequence().map { it.trim() }
                    .filter { it.isNotBlank() && !it.startsWith("lp-connect-rc") }
                    .lastOrNull()?.take(160) ?: "${s.name} didn't join the relay.")
                    .also { message = it; working = false }
            }
            // Exit 0 only says the code was handed over; the agent's own status
            // says whether it is actually running.
            val seen = status(s)
            // Success needs all three: enrolled, enabled and state "running". Null means success;
            // any string is the error to show.
            return if (seen != null && seen.enrolled && seen.enabled && seen.state == "running") {
                // Log and report whether the private network had to be turned on too.
                val vpnBroughtUp = r.out.contains("lp-vpn-turned-on")
                c.users.log(s, "Turned on LibreConnect through $relay2" +
                    if (vpnBroughtUp) " (and turned on its private network, which LibreConnect needs first)" else "")
                message = "${s.name} is reachable through $relay2." +
                    if (vpnBroughtUp) " Its private network (VPN) was off, so it was turned on too: LibreConnect needs it." else ""
                null
            } else
                "${s.name} joined, but the LibreConnect agent isn't running yet (${seen?.state?.ifBlank { "no state" } ?: "no answer"})."
                    .also { message = it }
        } finally { working = false }
    }

    /**
     * Asks the relay server for a new join code labelled after [forServer];
     * null when none came back.
     */
    suspend fun codeFrom(relay: Server, forServer: Server): String? {
        // Only letters and digits survive, at most 40. "Web Box #2" becomes "webbox2", and a name
        // with none becomes "server".
        val label = forServer.name.lowercase().filter { it.isLetterOrDigit() }.take(40).ifBlank { "server" }
        val io = c.caps.run(relay, LpCli.script(arrayOf("app", "tool", "connect", "new_code", "label=$label"), 60), 90)
        // Unlike codeOk, this keeps the @host:port suffix when the relay adds one.
        val code = Regex("""lpc1-[a-z2-7]{8}-[a-z2-7]{32}(@[A-Za-z0-9.:-]+)?""").find(io.out)?.value
        if (code == null) { message = "${relay.name} didn't make a code."; return null }
        return code
    }

    /** Other servers with the connect app and an SSH login, which can make join codes. */
    fun relays(except: Server): List<Server> = c.servers
        .filter { it.id != except.id && "connect" in it.apps.orEmpty() && c.hasSsh(it) }

    companion object {
        const val HOSTED_RELAY = "connect.relay.example"
    }
}
