package org.zalvotix.vault

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.zalvotix.admin.platform.AndroidFacts
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VaultLink
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkRequest
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.VaultLinkWire
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.KeptAnswer
import org.zalvotix.vault.ui.BackupOffer
import org.zalvotix.vault.ui.KeptReplies
import org.zalvotix.vault.ui.ZalvoTixLink
import org.zalvotix.vault.ui.LinkCalls
import org.zalvotix.vault.ui.MachinesAnswer
import org.zalvotix.vault.ui.MachinesReplies
import org.zalvotix.vault.ui.OwnApps
import org.zalvotix.vault.ui.PeopleReplies

/**
 * LibreVault's bridge to the ZalvoTix app on this phone, over that
 * app's content provider. Every call first checks that the provider
 * belongs to [pkg] and that the package is signed with one of the
 * pinned certificates; otherwise nothing is sent.
 */
class AndroidZalvoTixLink(
    private val ctx: Context,
    /** the provider authority to call */
    private val authority: String = VaultLink.AUTHORITY,
    /** the package that must own the authority */
    private val pkg: String = VaultControl.LP_PKG,
    /** the accepted signing-certificate fingerprints, read on every check */
    private val pins: () -> Set<String> = { OwnApps.ZALVOTIX.phoneCerts },
) : ZalvoTixLink {

    /** taken from the last unlocked "servers" reply */
    @Volatile
    override var autoVaults: Boolean = true

    // Rebuilt from the authority on every use, so each link instance always calls its own
    // provider.
    private val uri: Uri get() = Uri.parse("content://$authority")

    /** true only if the authority resolves to [pkg] and the package is
        signed with a pinned certificate */
    private fun genuine(): Boolean {
        // No provider under this authority means ZalvoTix isn't installed, so the link is not
        // genuine.
        val provider = ctx.packageManager.resolveContentProvider(authority, 0)
            ?.packageName ?: return false
        // Blank pins are dropped and case is ignored; if no pin is left, the check fails rather
        // than accepting any certificate.
        val pins0 = pins().filter { it.isNotBlank() }
            .map { it.lowercase() }
        // All three must hold: a pin exists, the owner is pkg, and one of its certificates matches
        // a pin.
        return pins0.isNotEmpty() &&
            provider == pkg &&
            AndroidFacts(ctx).certsOf(provider)
                .any { it.lowercase() in pins0 }
    }

    /** one bounded provider call, with the time limit and grace that
        LinkCalls sets for the method */
    private fun knock(
        method: String,
        arg: String?,
        gaveUp: (LinkCalls.GaveUp) -> Unit = {},
    ): Bundle? {
        // Each method has its own ceiling and grace from LinkCalls, so a slow call can't hold up
        // the caller past that method's limit.
        val (ceiling, named) = LinkCalls.limit(method)
        return LinkCalls.outgoing(ceiling, named, LinkCalls.grace(method),
            gaveUp = gaveUp) {
            ctx.contentResolver.call(uri, method, arg, null)
        }
    }

    override fun openApp(): Boolean {
        val launch = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        return try {
            // The context may not be an Activity, and starting an activity from one needs
            // NEW_TASK; any failure to launch reads as false.
            ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (e: Exception) { false }
    }

    override fun servers(): List<VaultLinkServer>? {
        if (!genuine()) return null
        val bundle = knock("servers", null) ?: return null
        val reply = VaultLinkWire.parseReply(bundle.getString("json")) ?: return null
        // a locked reply counts as no list
        if (reply.ok && !reply.locked) autoVaults = reply.autoVaults
        return if (reply.ok && !reply.locked) reply.servers else null
    }

    override fun askReset(serverId: String): String? {
        if (!genuine()) return "no-link"
        val bundle = knock("askreset",
            VaultLinkWire.request(VaultLinkRequest(serverId = serverId)),
        ) ?: return "no-link"
        val reply = VaultLinkWire.parseReply(bundle.getString("json"))
            ?: return "no-link"
        // Null is success; any non-null string is the error to show.
        if (reply.ok) return null
        // an "unknown" error means the app doesn't offer this call
        return if (reply.error == "unknown") "no-link"
        else reply.error ?: "The ZalvoTix app couldn't ask."
    }

    override fun register(serverId: String, signup: String): String? {
        if (!genuine()) return "no-link"
        val bundle = knock("register", VaultLinkWire.request(
            VaultLinkRequest(serverId = serverId, signup = signup),
        )) ?: return "no-link"
        val reply = VaultLinkWire.parseReply(bundle.getString("json"))
            ?: return "no-link"
        // null means success
        return if (reply.ok) null
        else reply.error ?: "The ZalvoTix app couldn't sign it up."
    }

    override fun backupOffer(): BackupOffer {
        // The same no-link offer is returned for a failed pin check, a call with no answer, or an
        // unreadable reply.
        val none = BackupOffer(null, "no-link")
        if (!genuine()) return none
        val bundle = knock("backup", null) ?: return none
        val reply = VaultLinkWire.parseReply(bundle.getString("json")) ?: return none
        // An ok reply without a link still counts as no backup; a missing name becomes "".
        return if (reply.ok && reply.link != null)
            BackupOffer(reply.link, reply.backupName ?: "",
                reply.source, reply.deviceName)
        else BackupOffer(null,
            reply.error ?: "The ZalvoTix app has no LibreBackup.")
    }

    override fun vaultCopy(serverId: String, action: String): VaultLinkReply? {
        if (!genuine()) return null
        val bundle = knock("copy",
            VaultLinkWire.request(
                VaultLinkRequest(serverId = serverId, action = action),
            )) ?: return null
        // A parsed reply is returned even when not ok, so the caller can read its error.
        return VaultLinkWire.parseReply(bundle.getString("json"))
    }

    /** a key call; null on success, otherwise the error to show */
    private fun callKey(method: String, arg: String?): String? {
        if (!genuine()) return "no-link"
        val bundle = knock(method, arg) ?: return "no-link"
        val reply = VaultLinkWire.parseReply(bundle.getString("json"))
            ?: return "no-link"
        if (reply.ok) return null
        // an "unknown" error means the app doesn't offer this call
        return if (reply.error == "unknown") "no-link"
        else reply.error ?: "The ZalvoTix app couldn't do that."
    }

    override fun allowDeviceKey(serverId: String, publicLine: String,
        label: String): String? = callKey("allowkey", VaultLinkWire.request(
        VaultLinkRequest(serverId = serverId, publicKey = publicLine,
            app = "librevault")))

    override fun reportOwnKey(publicLine: String): String? = callKey("ownkey",
        VaultLinkWire.request(VaultLinkRequest(
            publicKey = publicLine, app = "librevault")))

    /** the shared bridged call: pin check, one bounded knock, the reply
        parsed; null when there is no reply */
    private fun reply(method: String, arg: String?): VaultLinkReply? {
        if (!genuine()) return null
        val bundle = knock(method, arg) ?: return null
        return VaultLinkWire.parseReply(bundle.getString("json"))
    }

    override fun where(serverId: String): WhereReply? {
        val r = reply("where", VaultLinkWire.request(
            VaultLinkRequest(serverId = serverId)))
        // A reply that is not ok gives no place, the same as no reply.
        return if (r?.ok == true) r.where else null
    }

    override fun keyring(serverId: String, op: String, text: String,
        replaces: String): KeptAnswer {
        // Any missing or unreadable reply becomes a failed KeptAnswer with "no-link".
        return reply("keyring", VaultLinkWire.request(
            VaultLinkRequest(serverId = serverId, keyring = op, text = text,
                replaces = replaces))
        )?.let(KeptReplies::of)
            ?: KeptAnswer(false, "no-link")
    }

    override fun people(
        serverId: String,
        find: String,
        emails: List<String>,
    ): DirectoryAnswer {
        // the emails go only to the genuine ZalvoTix app
        if (!genuine()) return PeopleReplies.failed(
            "LibreVault doesn't find the genuine ZalvoTix app on this phone.",
        )
        // kept so a timed-out call can be told apart from no answer
        var gaveUp: LinkCalls.GaveUp? = null
        // The callback records why the call gave up, which LinkCalls.silence turns into what
        // PeopleReplies reports.
        val raw = knock("people", VaultLinkWire.request(VaultLinkRequest(
            serverId = serverId, find = find, emails = emails))) { gaveUp = it }
        return PeopleReplies.of(
            raw?.let { VaultLinkWire.parseReply(it.getString("json")) },
            LinkCalls.silence(gaveUp))
    }

    /** the largest body, in chars, passed on to a machine from a phone */
    private val MACHINES_MAX_ON_PHONE = 400_000

    override fun machines(serverId: String, method: String, path: String,
        body: String): MachinesAnswer {
        // Checked before the pin check or any call, so an oversized body (over 400,000 chars) is
        // never sent.
        if (body.length > MACHINES_MAX_ON_PHONE)
            return MachinesAnswer(false, 0, "",
                "That folder is too big to pass on from a phone. " +
                "Use fewer or smaller items in it.")
        val r = reply("machines", VaultLinkWire.request(
            VaultLinkRequest(serverId = serverId, method = method,
                path = path, body = body)))
            ?: return MachinesAnswer(false, 0, "", "no-link")
        return MachinesReplies.of(r)
    }

    companion object {
        /** one link per allowed edition: its provider is "<package>.vaultlink"
            and its pin is that edition's fingerprint */
        fun editions(ctx: Context, allowed: List<AllowedApp>): List<AndroidZalvoTixLink> =
            allowed
                .filter { !it.key.contains(':') && !it.key.startsWith("org.zalvotix.") }
                .map { app ->
                    AndroidZalvoTixLink(ctx, app.key + ".vaultlink", app.key) {
                        // A blank fingerprint is dropped by genuine(), leaving no pin, so that
                        // edition's link never passes the check.
                        setOf(app.fingerprint)
                    }
                }
    }
}
