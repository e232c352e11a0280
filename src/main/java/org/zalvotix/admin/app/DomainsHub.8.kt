package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.CheckRow
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.DkimKey
import org.zalvotix.admin.domains.MailSpec
import org.zalvotix.admin.domains.Templates
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server

class DomainsHub(internal val c: Controller) {
    var appLabel: String by mutableStateOf("")
    var appTarget: String by mutableStateOf("")

    val mailDkim: SnapshotStateList<DkimKey> = mutableStateListOf()
    val mailChecks: SnapshotStateMap<String, Pair<List<CheckRow>, Long>> = mutableStateMapOf()

    private var pendingMail: Triple<String, Boolean, String?>? = null

    var ptrMessage: String by mutableStateOf("")
    var ptrCurrent: String? by mutableStateOf(null)
    var ptrBusy: Boolean by mutableStateOf(false)

    // Prefers the provider's address; otherwise a public IPv4 the server is reached at.
    fun guessIp() {
        val server = mailServer() ?: return
        val fromApi = (server.provider.serviceName)?.let { c.ovh.remote[it]?.ip }
        val target = Commands.sshTarget(server, c.hosts)?.first
        // Only a dotted IPv4 literal that is not private is used. Host names give "", which clears
        // any earlier guess.
        mailIp = fromApi ?: if (target != null && target.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))
            && !Commands.isPrivateAddress(target)) target else ""
    }

    fun pickMailServer(id: String) {
        mailServerId = id
        // Keys from the previously chosen server no longer apply, so they are dropped.
        mailDkim.clear()
        dkimMessage = ""
        guessIp()
    }

    fun fetchDkim() {
        val zone = current ?: return
        val server = mailServer() ?: run {
            dkimMessage = "Pick the server that runs the mail server first."
            return
        }
        // The flag is set before launching and cleared in finally, so a second tap while a query
        // runs does nothing, and a failure never leaves the button stuck.
        if (dkimBusy) return
        dkimBusy = true
        dkimMessage = "Asking ${server.name}"
        c.scope.launch {
            try {
                val (output, error) = withContext(c.p.io) { runDkimQuery(server) }
                when {
                    output == null -> dkimMessage = error
                        ?: "Couldn't ask the server."
                    else -> {
                        val found = Templates.dkimFrom(output.out, zone)
                        // The order matters. "not installed" is tested before read failures or a
                        // nonzero exit, so that case gets its own message.
                        if (found.isEmpty()) dkimMessage = when {
                            output.out.contains("not installed", true) ->
                                "ZalvoTix is not installed on ${server.name}."
                            output.out.contains("Could not read", true)
                                || output.exit != 0 ->
                                "The mail server on ${server.name} didn't give its records. " +
                                    "Is Stalwart installed and running? You can paste the DKIM " +
                                    "record below instead."
                            else -> "No DKIM key for $zone was found. Is $zone one of the " +
                                "mail domains on ${server.name}? You can paste the record below instead."
                        } else {
                            // Replaces the whole list, so keys pasted earlier are dropped when the
                            // server returns keys.
                            mailDkim.clear()
                            mailDkim.addAll(found)
                            dkimMessage = "Found ${if (found.size == 1) "the DKIM key" else "${found.size} DKIM keys"} " +
                                "on ${server.name}."
                        }
                    }
                }
            } catch (_: Exception) {
                dkimMessage = "Couldn't ask the server."
            } finally {
                dkimBusy = false
            }
        }
    }

    fun useDkimPaste() {
        val zone = current ?: return
        val key = Templates.dkimFromPaste(dkimPaste, zone) ?: run {
            dkimMessage = "That doesn't look like a DKIM record. It starts with v=DKIM1 and has a p= key."
            return
        }
        // Keeps one key per selector: a pasted key replaces any key with the same selector and
        // leaves the others in place.
        mailDkim.removeAll { it.selector == key.selector }
        mailDkim.add(key)
        dkimPaste = ""
        dkimMessage = "Using the pasted key (selector \"${key.selector}\")."
    }

    fun mailSpec(): MailSpec? {
        val zone = current ?: return null
        // Example: "Mail.Example.org." becomes "mail.example.org".
        val host = mailHost.trim().trimEnd('.').lowercase()
        if (!Zone.validDomain(host)) {
            mailMessage = "The mail server's name is not valid. It looks like mail.$zone."
            return null
        }
        val ip = mailIp.trim()
        // An empty address is allowed and becomes null in the spec.
        if (!ip.isEmpty() && !ip.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))) {
            mailMessage = "The address looks like 203.0.113.9."
            return null
        }
        mailMessage = ""
        return MailSpec(
            zone,
            host,
            ip.ifEmpty { null },
            null,
            mailDkim.toList(),
            Fmt2.stsId(c.p.now()),
        )
    }

    fun previewMail() {
        val spec = mailSpec() ?: return
        val result = Templates.mail(spec)
        // Missing items are reported but do not block the preview.
        if (result.missing.isNotEmpty()) {
            mailMessage = "Still needed: " + result.missing.joinToString(" ")
        }
        preview("Set up mail for ${spec.domain}", result.edits, result.notes, "Set up mail for ${spec.domain}")
        pendingMail = Triple(spec.domain, true, mailServerId)
    }

    fun runCheck() {
        val zone = current ?: return
        val spec = mailSpec() ?: return
        if (checkBusy) return
        checkBusy = true
        checkMessage = ""
        val result = Templates.mail(spec)
        c.scope.launch {
            try {
                val rows = withContext(c.p.io) { runMailCheck(result, zone, spec) }
                checkRows = rows
                // The zone is captured before the coroutine starts, so the result is filed under
                // the domain that was checked even if the current domain changes meanwhile. A
                // later check of the same zone overwrites it.
                mailChecks[zone] = rows to c.p.now()
                // Example: 2 rows not OK out of 5 gives "2 of 5 need a look."
                checkMessage = if (rows.any { it.state != CheckState.OK })
                    "${rows.count { it.state != CheckState.OK }} of ${rows.size} need a look."
                else "Everything checks out."
            } catch (_: Exception) {
                checkMessage = "Couldn't ask DNS."
            } finally {
                checkBusy = false
            }
        }
    }

    fun previewApp() {
        val zone = current ?: return
        // An empty name means the zone apex, "@".
        val label = appLabel.trim().lowercase().ifEmpty { "@" }
        if (!Zone.validName(label)) { formError = "That name is not valid."; return }
        if (appTarget.isBlank()) {
            formError = "Say where it should point: an address like 203.0.113.9, or a host name."
            return
        }
        formError = ""
        val edits = Templates.app(zone, label, appTarget).edits
        preview("Point ${Zone.fqdn(label, zone)} at ${appTarget.trim()}", edits)
    }

    fun pickAppServer(s: Server) {
        val fromApi = s.provider.serviceName
            ?.let { c.ovh.remote[it]?.ip }
        val target = Commands.sshTarget(s, c.hosts)?.first
        // Unlike guessIp, this accepts a host name and keeps the current target when neither
        // source has a value.
        appTarget = fromApi
            ?: target?.takeUnless(Commands::isPrivateAddress)
            ?: appTarget
    }

    /**
     * Needs an OVH server, a live OVH connection and an address.
     */
    fun ptrPossible(): Boolean =
        mailServer()?.provider?.type == ProviderType.OVH && c.ovh.connected && mailIp.isNotBlank()
}
