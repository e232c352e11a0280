package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.caps.IpAddr
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.OvhDnsHost
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server

/** Per-server host checks (mail, capacity, reachability from outside), read
 *  over SSH and kept as Compose state keyed by server id. */
class HostCheckHub(private val c: Controller) {

    /** Where each server's check stands. */
    val phases = mutableStateMapOf<String, HostPhase>()

    /** The last mail reading per server. */
    val mail = mutableStateMapOf<String, HostMail>()

    /** Machine and app capacity per server. */
    val facts = mutableStateMapOf<String, CanHost>()

    /** How port 25 of each server looks when tried from another server. */
    val outside = mutableStateMapOf<String, Outside>()

    /** One line per server on what the last reverse-name change came to. */
    val notes = mutableStateMapOf<String, String>()

    /** Gives the wanted reverse name for a server; when it returns null the
     *  mail domain on that server decides. */
    internal var mailName: ((Server) -> String?)? = null

    /** Gives how reverse names are read and set for a server, in place of
     *  the built-in OVH lookup. */
    internal var reverseOps: ((Server) -> ReverseOps?)? = null

    /** Servers whose reverse name is being set right now. */
    val fixing = mutableStateMapOf<String, Boolean>()

    /** An install waiting on the admin's answer. Null when none is waiting. */
    var gate by mutableStateOf<AppGate?>(null)

    /** When each server was last read, in app time. */
    private val readAt = HashMap<String, Long>()
    fun canUse(s: Server): Boolean = s.runsZalvoTix == true && s.paired?.isMember != true && c.hasSsh(s)

    /** Apps that need the mail checks. */
    private val mailApps = setOf("stalwart")

    /** True when a usable server was last read more than ten minutes ago.
     *  A server that was never read is not stale. */
    fun stale(s: Server): Boolean {
        if (!canUse(s)) return false
        val at = readAt[s.id] ?: return false
        // With time in milliseconds, 600,000 is ten minutes.
        return c.p.now() - at > 600_000L
    }

    /** One command on the server: stdout, and whether no answer came at all
     *  (exit 255 or a timeout). */
    private suspend fun ask(s: Server, args: List<String>, timeoutSec: Int): Out {
        // The connection limit is ten seconds longer than the command's own limit, for example 120
        // s for the command and 130 s for the connection.
        val r = c.caps.run(s, LpCli.script(args.toTypedArray(), timeoutSec), timeoutSec + 10)
        return Out(r.out, r.exit == 255 || r.timedOut)
    }

    private class Out(val out: String, val dropped: Boolean)

    /** Marks a server that has no phase yet as checking, and reads it in the
     *  background. */
    fun refresh(s: Server) {
        /**
         * An existing phase stays shown while the new read runs.
         */
        if (phases[s.id] == null) phases[s.id] = HostPhase.CHECKING
        c.scope.launch { read(s) }
    }

    /** Reads mail and capacity from one server, then tries port 25 from
     *  outside when a mail reading came back. */
    suspend fun read(s: Server) {
        if (!canUse(s)) return
        // Stamped when the reading starts.
        readAt[s.id] = c.p.now()
        val m = ask(s, HostCheckCli.mailArgs(), 120)
        val h = ask(s, HostCheckCli.canHostArgs(), 60)
        val reading = HostCheckCli.mail(m.out)
        val fact = HostCheckCli.canHost(h.out)
        reading?.let { mail[s.id] = it }
        fact?.let { facts[s.id] = it }
        phases[s.id] = when {
            reading == null && fact == null -> {
                // Nothing was understood. When neither command got an answer,
                // earlier readings still count; otherwise the host answered
                // with something this app can't read.
                if (m.dropped && h.dropped) {
                    // FAILED only when neither command answered and no earlier reading exists. If
                    // an earlier mail or capacity reading is still held, the server stays READY on
                    // that data.
                    if (mail[s.id] != null || facts[s.id] != null) HostPhase.READY else HostPhase.FAILED
                } else {
                    // At least one command answered but neither output could be parsed. This shows
                    // as OLD, not FAILED.
                    HostPhase.OLD
                }
            }
            else -> HostPhase.READY
        }
        // The outside probe runs only after a mail reading was parsed. Otherwise the last outside
        // result is kept.
        reading?.let { outside[s.id] = probeFromOutside(s, it) }
    }

    /** The address another server is asked to reach this one at: the
     *  address DNS wants for it, else its host. Null when blank, private, or
     *  not a plain value for the command line. */
    private fun publicAddress(s: Server): String? {
        val wanted = c.dnsWanted.ipOf(s) ?: s.host
        val ip = wanted.trim()
        if (ip.isBlank() || Commands.isPrivateAddress(ip)) return null
        // Only plain values are returned, because the address is passed on another server's
        // command line.
        return ip.takeIf(LpCli::plainValue)
    }

    /** Asks another usable server whether port 25 here can be reached. */
    private suspend fun probeFromOutside(s: Server, m: HostMail): Outside {
        if (!m.listening) return Outside(HostLook.UNKNOWN, "Nothing is listening on port 25 yet, so there is nothing to reach")
        val target = publicAddress(s)
            ?: return Outside(HostLook.UNKNOWN, "This server has no public address to reach")
        // The asker is the first other usable server in list order.
        val asker = c.servers.firstOrNull { it.id != s.id && canUse(it) }
            ?: return Outside(HostLook.UNKNOWN, "Can't test from outside yet. Add another server and it can")
        val r = ask(asker, HostCheckCli.probeArgs(target), 30)
        val p = HostCheckCli.probe(r.out)
        return when {
            // The asker did not answer: that says nothing about this host.
            p == null && r.dropped -> Outside(
                HostLook.UNKNOWN,
                "Can't test from outside yet: ${asker.name} didn't answer", asker.name)
            // The asker answered but could not run the probe.
            p == null -> Outside(
                HostLook.UNKNOWN,
                "Update ZalvoTix on ${asker.name} to test this", asker.name)
            p.open -> Outside(HostLook.GOOD, "Other servers can reach port 25 here", asker.name)
            else -> Outside(HostLook.PROBLEM, "Port 25 can't be reached from outside (tried from ${asker.name})", asker.name)
        }
    }

    /** How many of the mail and resource checks say this needs something
     *  from the owner. */
    fun problems(s: Server): Int {
        val m = mail[s.id] ?: return 0
        // With no mail reading the count is 0, and capacity problems are not counted either. A
        // missing outside result counts as UNKNOWN, not as a problem.
        return listOf(m.outbound.look, m.ptr.look, m.lists.look, outside[s.id]?.look ?: HostLook.UNKNOWN)
            .count { it == HostLook.PROBLEM } + resourceProblems(s)
    }

    /** Memory and disk problems from the last capacity reading. */
    fun resourceProblems(s: Server): Int =
        facts[s.id]?.server?.let { listOf(memoryLook(it), diskLook(it)).count { l -> l == HostLook.PROBLEM } } ?: 0

    /** Under 1 GB is a problem. Zero reads as "nothing reported", not as a
     *  verdict. */
    fun memoryLook(f: HostServer): HostLook =
        if (f.ramMb in 1..1023) HostLook.PROBLEM else HostLook.GOOD

    /** Under 10 GB free is a problem. */
    fun diskLook(f: HostServer): HostLook =
        if (f.diskFreeGb < 10) HostLook.PROBLEM else HostLook.GOOD

    /** The reverse name mail should answer to: what [mailName] gives, else
     *  mail.<domain> for the first mail domain on this server, else null. */
    fun ptrWanted(s: Server): String? {
        mailName?.invoke(s)?.let { return it }
        val domain = c.domains.rows()
            .firstOrNull { it.mail && it.servers.any { e -> e.id == s.id } }?.name ?: return null
        // A domain "Example.org" gives "mail.example.org".
        return "mail.${domain.lowercase()}"
    }

    /** How the reverse name is read and set: [reverseOps] when given, else
     *  through OVH for an OVH server while OVH is connected. */
    private fun opsFor(s: Server): ReverseOps? {
        // When reverseOps is set, its answer is final, even null. The OVH lookup is then never
        // tried.
        reverseOps?.let { return it(s) }
        if (s.provider.type != ProviderType.OVH || !c.ovh.connected) return null
        val ovh = c.domains.host("ovh") as? OvhDnsHost ?: return null
        return object : ReverseOps {
            override suspend fun current(ip: String) =
                withContext(c.p.io) { ovh.reverseOf(ip) }
            override suspend fun set(ip: String, name: String) =
                withContext(c.p.io) { ovh.setReverse(ip, name) }
        }
    }

    /** Whether the reverse name for this server can be changed from here. */
    fun canFixPtr(s: Server): Boolean {
        val m = mail[s.id] ?: return false
        return m.ptr.look == HostLook.PROBLEM && m.ptr.ipv4.isNotBlank()
            && ptrWanted(s) != null && opsFor(s) != null
    }

    /** Sets the reverse name, reads it back, and notes what the provider
     *  now shows. */
    fun fixPtr(s: Server) {
        val m = mail[s.id] ?: return
        val name = ptrWanted(s) ?: return
        val ip = m.ptr.ipv4
        val ops = opsFor(s) ?: return
        if (fixing[s.id] == true) return
        // One address without a mask, and a real host name.
        if (!IpAddr.valid(ip) || ip.contains('/')) {
            notes[s.id] = "That isn't a single address. Nothing was changed."
            return
        }
        // Each label is 1 to 63 letters, digits or hyphens, with no hyphen at either end, and at
        // least two labels are needed. So "mail.example.org" passes, while "localhost", "a-.b" and
        // a trailing dot do not.
        if (!Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+").matches(name)) {
            notes[s.id] = "That isn't a host name. Nothing was changed."
            return
        }
        // Set before the coroutine starts, so a second call made before it runs is turned away by
        // the check above.
        fixing[s.id] = true
        notes.remove(s.id)
        c.scope.launch {
            try {
                ops.set(ip, name)
                // Read back rather than trusted from the request.
                val now = try { ops.current(ip) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    notes[s.id] = "The company accepted it, but it could not be read back (${e.message ?: e::class.simpleName}). Look again in a minute."
                    return@launch
                }
                if (now.equals(name, ignoreCase = true)) {
                    // Only the ptr part is replaced, and the other parts keep the reading taken
                    // before the change.
                    mail[s.id] = HostMail(
                        outbound = m.outbound,
                        ptr = PtrPart("ok", ip, name, true, "Reverse name is $name"),
                        lists = m.lists,
                        port25 = m.port25, mailApp = m.mailApp,
                    )
                    notes[s.id] = "The reverse name is now $name."
                } else {
                    notes[s.id] = "The company accepted it, but still shows ${now ?: "no reverse name"}. Look again in a minute."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: DnsException) {
                // The provider's own message.
                notes[s.id] = e.message ?: "The company would not set it."
            } catch (e: Exception) {
                notes[s.id] = "Something went wrong (${e::class.simpleName})."
            } finally {
                // Cleared in finally so the server can be fixed again after any outcome, including
                // a thrown error.
                fixing[s.id] = false
            }
        }
    }

    /** Whether the app needs the mail checks. */
    fun isMailApp(app: String): Boolean = app in mailApps

    /** Checks capacity on the target before apps are moved there, and mail
     *  too when a mail app is among them. Reports not found when nothing
     *  answered; otherwise lists the apps that are not OK. */
    internal suspend fun checkForMove(t: Server, apps: List<String>): MoveHostCheck {
        // App ids that are not plain values are dropped without a word. If none remain, the result
        // is "not found".
        val ids = apps.filter(LpCli::plainValue)
        if (!canUse(t) || ids.isEmpty())
            return MoveHostCheck(false, emptyList(), null)
        val fact = HostCheckCli.canHost(
            ask(t, HostCheckCli.canHostArgs(ids), 60).out)
        var mail: HostMail? = null
        if (ids.any { it in mailApps })
            mail = HostCheckCli.mail(ask(t, HostCheckCli.mailArgs(), 120).out)
        mail?.let { this.mail[t.id] = it }
        if (fact == null && mail == null) return MoveHostCheck(false, emptyList(), null)
        return MoveHostCheck(true, fact?.apps?.filter { it.verdict != Verdict.OK }
            ?: emptyList(), mail)
    }

    /** Checks the host before an app is installed. Opens [gate] when
     *  something needs saying, else calls go(false). Returns false, and
     *  checks nothing, when the server or app can't be checked. */
    fun checkBefore(s: Server, app: String, go: (copyAnyway: Boolean) -> Unit): Boolean {
        // Returns true before any check is done. go runs later from the coroutine, or from
        // answerGate.
        if (!canUse(s) || !LpCli.plainValue(app)) return false
        c.scope.launch {
            val appFact = HostCheckCli.canHost(ask(s, HostCheckCli.canHostArgs(listOf(app)), 60).out)
                ?.apps?.firstOrNull { it.app == app }
            val mailLine = if (app in mailApps) {
                HostCheckCli.mail(ask(s, HostCheckCli.mailArgs(), 120).out)?.let { this@HostCheckHub.mailLine(it) }
            } else null
            // A capacity reading that can't be parsed does not stop the install on its own.
            val needsSaying = (appFact != null && appFact.verdict != Verdict.OK) || mailLine != null
            if (!needsSaying) { go(false); return@launch }
            gate = AppGate(
                s, app,
                appFact?.verdict ?: if (mailLine != null) Verdict.WARN
                else Verdict.OK,
                appFact?.reasons.orEmpty(), mailLine, go,
            )
        }
        return true
    }

    /** One sentence about mail on this host for the install gate, or null
     *  when there is nothing to say. */
    fun mailLine(m: HostMail): String? = when {
        // The outbound block is checked first, so only one sentence is ever given.
        m.outbound.look == HostLook.PROBLEM ->
            "Your hosting company blocks email from this server, so mail it sends won't leave. LibrePost can send it for you."
        // Port 25 being in use only matters when no mail app already holds it.
        m.port25.used && m.mailApp == null ->
            "Port 25 is already used by ${m.port25.by.ifBlank { "another program" }}, which mail needs."
        else -> null
    }

    /** Closes the gate; when [install] is true the waiting install goes on
     *  with [anyway]. */
    fun answerGate(install: Boolean, anyway: Boolean) {
        val g = gate ?: return
        // The gate is cleared before go runs, so go can open a new gate.
        gate = null
        if (install) g.go(anyway)
    }
}
