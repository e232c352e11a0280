package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.InstallLpStep
import org.zalvotix.admin.install.KeyStep
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.ReachStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.SshMode

/**
 * Add a server, end to end, as one unattended job: save it, wait for it to
 * answer, keep a key, install ZalvoTix unless it runs already, pair the
 * app with it, write the domain's records and pair it with a Backup Server.
 *
 * What it did and what it is waiting on is printed to [lines].
 */
class ServerAddJob(
    internal val c: Controller,
    /** Milliseconds between checks. */
    private val pollMs: Long = 1000,
    private val reachMs: Long = 120_000,
    /** Asks whether a name's certificate exists. */
    private val certCheck: suspend (String) -> Boolean = { false },
) {
    /** What happened, in order. */
    val lines = mutableStateListOf<String>()
    var phase by mutableStateOf("idle")
    var error by mutableStateOf("")
    /** The server this made or found. Null until the save happened. */
    var serverId: String? by mutableStateOf<String?>(null)
    internal fun say(s: String) { lines.add(s) }

    /**
     * Why an add can't start, or null if it can. Checks only; changes nothing.
     */
    fun problem(a: ServerAddArgs): String? = when {
        phase == "running" -> "A server is being added already. Check it with: server add progress."
        a.address.isBlank() || !Regex("").matches(a.address.trim()) ->
            "That address doesn't look right. Give an IP address or a name."
        a.key != null && !c.p.local.exists(a.key) -> "The key file ${a.key}"
        else -> {
            val dom = a.domain?.trim()?.lowercase()?.trimEnd(*charArrayOf())
            when {
                // A name is optional, but a name given must be one whose DNS
                // can be written here.
                dom != null && !Zone.validDomain(dom) -> "${dom} is not a domain name."
                dom != null && dnsFor(dom, a.dns) == null ->
                    "No DNS company is linked for $dom. Link one in the app (Providers) or add --dns <company>."
                dom != null && c.domains.host(dnsFor(dom, a.dns)!!) == null ->
                    "${c.providers.displayName(dnsFor(dom, a.dns)!!)} isn't connected here, so its DNS can't be changed. Link it in the app, then try again."
                a.backup != null && c.servers.none {
                    it.name.equals(a.backup, ignoreCase = true)
                } -> "I can't find a Backup Server called \"${a.backup}\". You have: ${c.servers.joinToString(", ") { it.name }}"
                dom != null -> {
                    // Refuse a name the provider does not hold. A failed read
                    // means unknown rather than no, so it stops nothing.
                    val zones = runCatching {
                        val co = dnsFor(dom, a.dns)!!
                        c.domains.host(co)!!.domains().map { it.name.lowercase() }
                    }.getOrNull()
                    when {
                        zones == null -> null
                        dom in zones -> null
                        zones.any { dom.endsWith(".$it") } -> null
                        else -> "${c.providers.displayName(dnsFor(dom, a.dns)!!)} doesn't have $dom. Add it there first, or use one of: ${zones.joinToString(", ").ifBlank { "none" }}."
                    }
                }
                else -> null
            }
        }
    }

    /**
     * The DNS company for a name: the one asked for if given, else the one set
     * for the longest managed domain that holds the name, else the one the
     * domains list edits it at.
     */
    fun dnsFor(domain: String, asked: String?): String? =
        asked?.takeIf { it.isNotBlank() }
            ?: c.settings.domains
                .filter { domain == it.name || domain.endsWith(".${it.name}") }
                .maxByOrNull { it.name.length }?.dnsProvider
            ?: c.domains.row(domain)?.editHost

    /** Start it. Returns a reason if it will not start, null if it has. */
    fun start(a: ServerAddArgs): String? {
        problem(a)?.let { return it }
        lines.clear(); error = ""; phase = "running"
        serverId = null
        c.scope.launch {
            val e = try { run(a) } catch (e: Exception) { "It stopped unexpectedly (${e::class.simpleName})." }
            if (e != null) { error = e; say("Stopped: $e"); phase = "failed" }
            else { say("Done."); phase = "done" }
        }
        return null
    }

    /** Wait for a condition, checking every [pollMs], for at most [maxMs]. */
    internal suspend fun waitFor(maxMs: Long, ok: suspend () -> Boolean): Boolean {
        var spent = 0L
        while (spent < maxMs) {
            if (ok()) return true
            delay(pollMs); spent += pollMs
        }
        return ok()
    }

    /** The step context for this job's server. */
    private fun ctx(): StepCtx =
        StepCtx(c, serverId, PathId.PLAIN, null, false)

    internal suspend fun run(a: ServerAddArgs): String? {
        val dom = a.domain?.trim()?.lowercase()?.trimEnd(*charArrayOf())?.takeIf { it.isNotBlank() }
        val domainProvider = dom?.let { dnsFor(it, a.dns) }
        if (dom != null) say("Web address first: $dom, DNS at ${c.providers.displayName(domainProvider!!)}.")

        // 1. Save it. A server already known is used rather than duplicated,
        //    so re-running an add does not leave two.
        val existing = c.servers.firstOrNull { it.host == a.address.trim() }
            ?: a.name?.takeIf { it.isNotBlank() }
                ?.let { n -> c.servers.firstOrNull { it.name.equals(n, ignoreCase = true) } }
        if (existing != null) {
            serverId = existing.id
            say("${existing.name} is in the app already; carrying on with it.")
        } else {
            val add = ReachStep.act(
                StepCtx(c, null, PathId.PLAIN, null),
                StepChoice("save", "Save", values = buildMap {
                    put("host", a.address.trim()); put("user", a.user)
                    put("port", a.port.toString()); put("name", a.name ?: "")
                }),
            )
            if (add is ActResult.Failed) return add.message
            val done = add as? ActResult.Ok
            serverId = done?.serverId ?: return "The server was not saved."
            say("Saved ${a.address}.")
        }
        fun server() = c.servers.first { it.id == serverId }
        fun csv(s: Server) = c.servers.first { it.id == s.id }

        // A key given that the saved server doesn't use yet is stored on it.
        var target = server()
        if (a.key != null && target.keyPath != a.key) {
            c.upsert(target.copy(keyPath = a.key))
            target = csv(target)
        }

        // 2. Wait for it to answer.
        say("Waiting for ${target.name} to answer.")
        c.tryAgain(target)
        // --trust-host-key trusts the server's own identity as it finds it,
        // the first time it is seen; without it an unknown identity is refused.
        if (a.trustHostKey && !waitFor(reachMs) {
                c.reach[target.id] == Reach.ONLINE && c.sshMode[target.id] != null
            }) {
            return "${target.name} doesn't answer on ${a.address}:${a.port}."
        }
        // Read its host key and keep it as trusted.
        if (a.trustHostKey && c.sshMode[target.id] == SshMode.HOSTKEY) {
            val (host, port) = Commands.sshTarget(target, c.hosts)
                ?: return "${target.name} has no address."
            val key = withContext(c.p.io) { c.ssh.scanHostKeys(host, port) }.orEmpty()
            if (key.isBlank()) return "Couldn't read ${target.name}'s identity."
            c.enroll.keepTrusted(target.id, key)
            c.enroll.trustKnownHostKeys(csv(target))
            say("Trusted its identity (first time seen, as you asked).")
            c.tryAgain(csv(target))
        }
        if (!waitFor(reachMs) {
                c.reach[target.id] == Reach.ONLINE && c.sshMode[target.id] == SshMode.OK
            }) {
            return when {
                c.reach[target.id] != Reach.ONLINE ->
                    "${target.name} doesn't answer on ${a.address}:${a.port}."
                c.sshMode[target.id] == SshMode.HOSTKEY ->
                    "${target.name}'s identity isn't known to this computer yet. If it is a brand new server, add --trust-host-key to trust it the first time."
                else -> "${target.name} answers but doesn't accept this computer's login. Pass a key that works with --key < file>."
            }
        }
        say("It answers and the login works.")

        // 3. Keep a key made for the app on the server.
        if (target.keyFp != null) say("Its own key is kept already.")
        else {
            if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
            say("Making the app's own key for it.")
            when (val k = KeyStep.act(ctx(), StepChoice("new", "New key"))) {
                is ActResult.Failed -> return k.message
                is ActResult.NeedsKeeper -> return k.message
                else -> {}
            }
        }
        target = server()

        // 4. Install, unless the server runs ZalvoTix already. This waits
        //    on the wizard's install phase.
        if (target.runsZalvoTix == true) say("ZalvoTix is on it already.")
        else {
            // A Backup Server gets no ZalvoTix; the job ends there.
            val caps = withContext(c.p.io) { c.caps.probe(target, force = true) }
            if (caps?.backupServer == true) {
                say("${target.name} is a Backup Server (LibreBackup), so ZalvoTix is not installed on it.")
                return null
            } else {
            say("Installing ZalvoTix. This takes several minutes.")
            val wizard = c.wizard
            when (val i = InstallLpStep.act(ctx(), StepChoice("install", "Install"))) {
                is ActResult.Failed -> return i.message
                else -> {}
            }
            val ended = waitFor(60 * 60_000L) {
                wizard.installPhase == Phase.DONE || wizard.installPhase == Phase.FAILED
            }
            if (!ended) return "The install is taking longer than an hour; I stopped waiting."
            if (wizard.installPhase == Phase.FAILED) {
                return wizard.installMessage.ifBlank { "The install didn't finish." }
            }
            say("ZalvoTix is installed.")
            }
        }
        target = server()

        // 5. Pair the app with the server.
        say("Pairing this app with ${target.name}.")
        c.enroll.enrolOne(target)?.let { return it }
        target = server()
        if (target.paired == null) return "Pairing with ${target.name} did not finish."
        say("Paired.")

        // 6. Write the domain's records.
        if (dom != null) {
            val installer = c.installer
            installer.wantDomain = dom
            installer.wantDns = domainProvider
            installer.wantMove = false
            say("Writing the records for $dom.")
            installer.applyDomain(target, wait = true)
            if (installer.domainState != "done")
                return installer.domainState.ifBlank { "The records for $dom weren't written." }
            installer.domainNotes.forEach { say(it) }
            say("Records written. The padlock comes with the first app on $dom.")
            // Wait for the certificate only when a name for it was given.
            a.waitCert?.let { name ->
                say("Waiting for the certificate of $name.")
                if (!waitFor(15 * 60_000L) { certOk(name) })
                    return "The certificate for $name wasn't issued within 15 minutes."
                say("The certificate for $name is issued.")
            }
        }

        // 7. Pair with the Backup Server, if one was named.
        val backup = a.backup ?: return null
        val bs = c.servers.first { it.name.equals(backup, ignoreCase = true) }
        // Both servers' capabilities are read fresh first.
        withContext(c.p.io) {
            c.caps.probe(csv(target), force = true)
            c.caps.probe(bs, force = true)
        }
        say("Pairing ${target.name} with ${bs.name}.")
        val failed = c.offsite.pair(target, bs)
        // Each step of the backup link is printed, whether the pairing failed or not.
        for (s in c.backupLink.steps)
            say("  ${s.title}: ${s.state.name.lowercase()}${if (s.note.isNotBlank()) " (${s.note})" else ""}")
        if (failed != null) return failed
        val message = c.backupLink.message
        say(message.ifBlank { "${bs.name} will back it up." })
        return null
    }

    /** Whether a name's certificate is issued. A check that fails reads false. */
    internal suspend fun certOk(d: String): Boolean =
        try { certCheck(d) } catch (e: Throwable) { false }

    fun summary(): String = lines.joinToString("\n").ifBlank { "No server is being added." }
}
