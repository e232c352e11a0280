package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.server.Encrypt

/**
 * Links a ZalvoTix server to a LibreBackup Backup Server over SSH: it opens a one-time
 * connection on the ZalvoTix server (`backupserver connect open`), opens that server's
 * firewall toward the Backup Server, has the Backup Server accept the source
 * (`librebackup source accept`), and asks for the first backup. Each step is shown live in [steps].
 */
class BackupLinkHub(private val c: Controller) {
    internal val steps = mutableStateListOf<LinkStep>()
    var running by mutableStateOf(false)
    var message by mutableStateOf("")

    var lp by mutableStateOf<Server?>(null)
    var bs by mutableStateOf<Server?>(null)

    /** The operator-editable Backup Server name for the source. */
    var name by mutableStateOf("")

    /** The last result of [preview]. */
    var plan by mutableStateOf<LinkPlan?>(null)

    /** Validation result for [name]. [problem] is null when the name is acceptable. */
    class LinkPlan(val sourceName: String, val problem: String?)

    /**
     * Three to 40 characters: the first and last are a lowercase letter or digit, and the 1 to 38
     * in between may also be dashes.
     */
    private val NAME = Regex("[a-z0-9][a-z0-9-]{1,38}[a-z0-9]")
    private val RESERVED = setOf("add", "invite")

    /**
     * A source name derived from the server's hostname: lowercase letters, digits and dashes,
     * at most 40 long, padded to 3 if shorter, and never a reserved word.
     */
    fun sourceNameFor(s: Server): String {
        // Drops everything but letters, digits and dashes, so "My.Host-01" becomes "myhost-01",
        // cuts to 40, and then trims dashes from both ends.
        val clean = Encrypt.hostnameFor(s.name).lowercase().filter { it.isLetterOrDigit() || it == '-' }.take(40).trim('-')
        // "ab" becomes "abx", and an empty result becomes "xxx".
        val padded = if (clean.length < 3) clean.padEnd(3, 'x') else clean
        // "add" becomes "add-server", which then passes the reserved check in preview().
        return if (padded in RESERVED) "$padded-server" else padded
    }

    /** Seed a source/target pair and its derived name; resets any prior step or result. */
    fun open(lpServer: Server, bsServer: Server) {
        this.lp = lpServer
        this.bs = bsServer
        name = sourceNameFor(lpServer)
        steps.clear()
        message = ""
        plan = null
    }

    fun close() {
        lp = null
        bs = null
        steps.clear()
        message = ""
        plan = null
    }

    /** Validate [name]. Never opens an SSH connection. */
    fun preview(): LinkPlan {
        val typed = name.trim()
        val problem = when {
            // "add" and "invite" match NAME, so the reserved check is needed as well.
            typed !in RESERVED && NAME.matches(typed) -> null
            else -> "The name must be 3 to 40 lowercase letters, digits or dashes."
        }
        // Stored as the last result; run() validates the current name again.
        return LinkPlan(typed, problem).also { plan = it }
    }

    /**
     * Throws when no step has this id, so call it only after run() has seeded the steps.
     */
    private fun step(id: String) = steps.first { it.id == id }

    /** Fail the named step, skip anything not yet run, and say what is already done. */
    private fun fail(id: String, why: String): String {
        step(id).state = LinkStep.State.FAILED
        step(id).note = why
        // Steps that never started become SKIPPED. Only the named step is marked FAILED.
        for (s in steps.filter { it.state == LinkStep.State.WAITING }) s.state = LinkStep.State.SKIPPED
        message = why + leftOver()
        return message
    }

    private fun leftOver(): String {
        // "close" is cleanup after a failure, not progress, so it is left out of the message.
        val done = steps
            .filter { it.state == LinkStep.State.DONE && it.id != "close" }
            .map { it.title }
        return if (done.isEmpty()) "" else " Already done: ${done.joinToString("; ")}."
    }

    /** Runs a zalvotix command as the management user named in the CLI script, with a 60-second timeout. */
    private fun asManager(words: String): String =
        "lp=\$(command -v zalvotix) || { echo lp-no-cli; exit 127; }\n" +
            "mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n" +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- timeout 60 zalvotix $words </dev/null 2>&1; " +
            "else sudo -n runuser -u \"\$mgr\" -- timeout 60 zalvotix $words </dev/null 2>&1; fi\n" +
            "else timeout 60 zalvotix $words </dev/null 2>&1; fi\n"

    /** Quotes [s] as one single-quoted shell word. */
    private fun sq(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /**
     * The server's known IP address plus the port of the first paired address that names one.
     * null when either is unknown.
     */
    private fun ownAddress(lp: Server): String? {
        val ip = c.dnsWanted.ipOf(lp) ?: return null
        val port = lp.paired?.addresses.orEmpty()
            .firstNotNullOfOrNull { it.substringAfter("://").substringBefore('/').substringAfterLast(':', "").toIntOrNull() }
            ?: return null
        return "$ip:$port"
    }

    /**
     * Best effort: open each port of [addresses] on [lp]'s firewall toward [bs]'s IPv4 address.
     * Nothing is done when that address is unknown or not IPv4, and failures are ignored.
     */
    private suspend fun openFirewall(lp: Server, bs: Server, addresses: List<String>) {
        val origin = c.dnsWanted.ipOf(bs) ?: return
        // Only dotted IPv4 addresses get a rule. Any other form skips the firewall step entirely.
        if (!origin.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))) return
        // Ports come from the text after the last colon, so each port is opened only once.
        for (port in addresses.mapNotNull { it.substringAfterLast(':', "").toIntOrNull() }.distinct()) {
            // A failed rule never stops the link; the accept step shows whether the address is
            // reachable.
            runCatching {
                // The label keeps only letters, digits and spaces, so the server name can't add
                // quotes to the rule.
                c.caps.run(
                    lp,
                    "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                        asManager("firewall rule add --owner librebackup --label 'LibreBackup ${bs.name.filter { it.isLetterOrDigit() || it == ' ' }}' 'allow tcp $port from $origin'"),
                    90
                )
            }
        }
    }

    /** Close the connection on [lp] again. Never rethrows: a failed close must not mask the run. */
    private suspend fun closeConnection(lp: Server) {
        runCatching {
            c.caps.run(
                lp,
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                    "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                    asManager("backupserver connect close --json"),
                60
            )
        }
    }

    /**
     * Run the link steps. [running] gates re-entry. Returns a line for the user when something
     * is wrong, or null once linked. No step is retried.
     */
    suspend fun run(): String? {
        // No state is touched before the checks below pass, so an early return leaves a running
        // link alone.
        if (running) return "Already linking."
        val l = lp ?: return "No server."
        val b = bs ?: return "No server."
        val p = preview()
        p.problem?.let { return it }
        if (!(c.hasSsh(l) && c.hasSsh(b))) {
            return "Both servers need an SSH login here."
        }
        // A server without ZalvoTix can't open the connection.
        val caps = c.caps.of(l)
        // Unknown capabilities (null) don't block the run; only a known basic server does.
        if (caps != null && caps.basic) {
            return "${l.name} doesn't run ZalvoTix, so it can't be added this way."
        }
        // Stop up front when the account can't act, giving the reason the capability check found.
        if (caps != null && !caps.canAct) caps.sudoNote?.takeIf { it.isNotBlank() }?.let { return it }

        running = true
        message = ""
        c.p.log("backup pairing: starting ${l.name} -> ${b.name}")
        // The steps are rebuilt for every run so that step() finds each id.
        steps.clear()
        for ((id, title) in listOf(
            "open" to "Open the connection on ${l.name}",
            "accept" to "${b.name} connects to ${l.name}",
            "first" to "Ask for the first backup"
        )) steps += LinkStep(id, title)

        // Set once the connection is open, and once the Backup Server has accepted the source.
        var opened = false
        var paired = false
        try {
        step("open").state = LinkStep.State.WORKING
        val openOut = c.caps.run(
            l,
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                asManager("backupserver connect open --json --minutes 10"),
            90
        )
        // Exit 255 is treated as an SSH failure, not as a command result.
        if (openOut.exit == 255) return fail("open", "Couldn't reach ${l.name} over SSH.")
        val (ticket, openWhy) = LinkRead.opened(openOut.out)
        if (ticket == null) return fail("open", openWhy ?: "${l.name} didn't open the connection.")
        // From here the connection is open on the ZalvoTix server until it is closed below.
        opened = true
        step("open").state = LinkStep.State.DONE
        step("open").note = "A one-time code, valid for ten minutes"

        // Use the addresses the server reported, else its known address.
        val addresses = ticket.addresses.ifEmpty { listOfNotNull(ownAddress(l)) }
        // Fails as "accept" so the message lists the open step as already done.
        if (addresses.isEmpty()) return fail("accept", "${l.name} gave no address a Backup Server can reach, and the app doesn't know its public address.")
        openFirewall(l, b, addresses)

        step("accept").state = LinkStep.State.WORKING
        var accepted: AcceptResult? = null
        // At most four addresses are tried, in the order they were reported.
        val tries = addresses.take(4)
        for ((i, addr) in tries.withIndex()) {
            step("accept").note = if (tries.size > 1) "Trying ${i + 1} of ${tries.size}" else ""
            val acceptOut = c.caps.run(
                b,
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                    "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                    "\$S librebackup source accept ${sq(p.sourceName)} --address ${sq(addr)} " +
                    "--code ${sq("${ticket.code}")} --fingerprint ${sq("SHA256:${ticket.fingerprint}")} " +
                    "--link auto --json 2>&1\n",
                150
            )
            // SSH failing on the Backup Server ends the whole loop; it doesn't move on to the next
            // address.
            if (acceptOut.exit == 255) return fail("accept", "Couldn't reach ${b.name} over SSH.")
            val r = LinkRead.accept(acceptOut.exit, acceptOut.out)
            accepted = r
            // An unreachable address: try the next one.
            if (r.ok || r.errorCode != "unreachable") break
        }
        val result = accepted ?: return fail("accept", "${b.name} didn't answer.")
        if (!result.ok) return fail("accept", LinkRead.words(result, l.name, b.name, p.sourceName))
        // Once the source is accepted, the connection is not closed in the finally block.
        paired = true
        step("accept").state = LinkStep.State.DONE
        step("accept").note = "Added as ${p.sourceName}"

        step("first").state = LinkStep.State.WORKING
        // Null means the request went through; otherwise it is the reason it failed.
        val backup = c.backupServers.backUpNow(b, p.sourceName)
        // A failed first backup keeps the link, and run() still returns null.
        if (backup != null) {
            step("first").state = LinkStep.State.FAILED
            step("first").note = backup
        } else {
            step("first").state = LinkStep.State.DONE
            step("first").note = "It starts within two minutes"
        }

        c.users.log(l, "Added to LibreBackup ${b.name} as ${p.sourceName}")
        message = if (backup == null)
            "${l.name} is added to ${b.name} and its first backup starts within two minutes."
        else
            "${l.name} is added to ${b.name}, but the first backup could not be asked for ($backup). " +
                "It is not backed up yet."
        return null
        } finally {
            // Close the connection if it was opened but not accepted, then end the run.
            if (opened && !paired) {
                val closing = LinkStep("close", "Close the connection").also { steps += it }
                closing.state = LinkStep.State.WORKING
                closeConnection(l)
                closing.state = LinkStep.State.DONE
            }
            // Runs on every path after running was set, including exceptions, so a new run is
            // possible again.
            running = false
            c.backupServers.refresh(b)
        }
    }

}
