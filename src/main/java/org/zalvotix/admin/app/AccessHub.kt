package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerIdentity
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AccessInvite
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.AuthorizedKeys
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.ssh.SshKeys
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/**
 * Redeeming access invites, and revoking the keys they granted.
 */
class AccessHub(val c: Controller) {
    private val p get() = c.p

    // === Redeem an invite on the device ===

    /** The outcome of trying to redeem an invite. */
    class Redeemed(val error: String? = null, val serverId: String? = null)

    /** Redeem an invite and show the outcome on the pairing card. */
    suspend fun redeem(input: String) {
        val pair = c.pair
        /**
         * The card is reset before parsing, so a bad invite still shows its error through
         * showRedeemed.
         */
        withContext(p.uiDispatcher) { pair.reset() }
        val redeemed = try {
            doRedeem(input)
        } catch (e: Throwable) {
            // doRedeem has already wiped the seed.
            Redeemed(error = "That didn't work (${e.javaClass.simpleName}). " +
                "Nothing was changed on the server.")
        }
        withContext(p.uiDispatcher) { pair.showRedeemed(redeemed) }
    }

    internal suspend fun doRedeem(input: String): Redeemed {
        val invite = (AccessInvite.parse(input, p.now()) as? AccessInvite.Parsed.Ok)?.invite
            ?: return Redeemed(error = (AccessInvite.parse(input, p.now()) as AccessInvite.Parsed.Bad).why)

        // Only this copy is used. It is zeroed in the finally block, which also runs on the early
        // returns.
        val seed = invite.seedCopy()
        // The server record stored below, until the redeem has succeeded.
        var added: Server? = null
        try {
            // Show progress before the first probe. Only once the invite has parsed.
            withContext(p.uiDispatcher) { c.pair.markRedeeming(invite) }

            // Refuse before touching the server when the keys can't be stored.
            if (!c.secretsAvailable) {
                return Redeemed(error = LibreVaultNeeded.line(c.secrets.status))
            }

            // Probe each address and accept only one whose host key is in the
            // invite. An address that gives no host keys is skipped; one whose
            // keys don't match counts as a mismatch. If none matches, nothing
            // was sent to the server.
            var mismatch = false
            var reachedHost: String? = null
            var fallbackKeys: List<String> = emptyList()
            for (addr in invite.addresses) {
                val lines = withContext(p.io) { c.ssh.scanHostKeys(addr, invite.port) }
                val keys = EnrollHub.hostKeyLines(lines.orEmpty())
                if (keys.isEmpty()) continue
                // A host key whose fingerprint can't be read counts as not matching.
                val match = keys.filter { fingerprintOf(addr, it)?.let { fp -> fp in invite.fingerprints } == true }
                if (match.isNotEmpty()) { reachedHost = addr; fallbackKeys = match; break }
                mismatch = true // connected, but not the server the invite is for
            }
            val host = reachedHost ?: return Redeemed(
                error = if (mismatch)
                    "That isn't the server the invite is for: its identity doesn't match. Nothing was sent."
                else
                    "Couldn't reach ${invite.name}. Check it is on and this device can reach it, then try again."
            )
            // Only the host keys that matched the invite are kept.
            val keys = fallbackKeys

            // Match an existing server on its host keys: an invite for a machine
            // that is already here is not a new server.
            ServerIdentity.find(c.servers.toList(), hostKeys = keys, installId = null, host = host, port = invite.port)
                ?.let { return Redeemed(error = "${it.name} is already here.") }

            val server = Server(id = newId(), name = invite.name, host = host, sshUser = invite.user,
                sshPort = invite.port, sudo = false, libreAccess = true, hostKeys = keys)

            // The matched host keys and the server record are stored before the redeem command
            // runs over SSH.
            withContext(p.io) {
                c.ssh.trustHostKeys(host, invite.port, keys)
                c.servers.add(server)
            }
            added = server

            val fresh = SshKeys.generate(
                p.crypto,
                "libreadmin-key " + Encrypt.hostnameFor(invite.name));
            // The invite's own key, rebuilt from its seed.
            val armored = SshKeys.fromSeed(p.crypto, seed, "");
            val devname = DeviceNames.forThisDevice(p.device.kind, p.device.model)
            val r = withContext(p.io) { c.ssh.runRedeem(server, armored, fresh, devname) }

            // Both a non-zero exit and a missing "ok": true are failures, and both are explained
            // from stderr.
            if (r.exit != 0) return Redeemed(error = redeemFailed(r, invite.name))
            // The first output line that looks like a JSON object.
            val first = runCatching {
                // With no line starting with "{", parsing the empty string throws. runCatching
                // turns that into null, which reads as not ok.
                appJson.parseToJsonElement(
                    r.out.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("{") } ?: ""
                ) as? JsonObject
            }.getOrNull()
            val ok = (first?.get("ok") as? JsonPrimitive)?.booleanOrNull == true
            if (!ok) return Redeemed(error = redeemFailed(r, invite.name))

            // A public line that can't be parsed gives no fingerprint. The redeem stops there,
            // before the sign-in check.
            val fp = KeyFacts.parsePub(fresh.publicLine, p.crypto)?.fp
                ?: return Redeemed(error = "The server answered, but this device's key looked wrong. " +
                    "Nothing else was changed.")

            // The server answering ok proves nothing on its own: prove the new
            // key signs in before anything keeps it.
            val installed = server.copy(keyFp = fp)
            if (withContext(p.io) { c.sshProbe(installed, SshWho.Pem(fresh.privatePem)) } != SshOutcome.OK)
                return Redeemed(error = "${invite.name} took the key but wouldn't sign in with it. " +
                    "Make a new invite and try again.")

            // If the key can't be kept, the new key is taken off the server again. That way
            // nothing is left that signs in without a stored key.
            if (!c.keys.keep(installed, ServerKey(fresh.privatePem, fresh.publicLine, fp), quiet = true)) {
                withContext(p.io) { revokeFingerprint(installed, ServerKey(fresh.privatePem, fresh.publicLine, fp), fp) }
                return Redeemed(error = if (LibreVaultNeeded.refusedForSure(c))
                    LibreVaultNeeded.line(c.secrets.status)
                else
                    LibreVaultNeeded.waitLine(c))
            }
            // A failed device-key enrolment undoes the server-side key and the stored one.
            enrolDeviceKey(installed, fresh.privatePem)?.let { error ->
                withContext(p.io) { revokeFingerprint(installed, ServerKey(fresh.privatePem, fresh.publicLine, fp), fp) }
                c.keys.forget(installed)
                return Redeemed(error = error)
            }
            withContext(p.uiDispatcher) { c.select(installed.id) }
            added = null
            return Redeemed(serverId = server.id)
        } finally {
            // The seed copy and the invite are wiped however this ends.
            seed.fill(0)
            invite.wipe()
            // A server record stored for a redeem that didn't succeed is taken away again.
            added?.let { s -> withContext(p.io) { c.servers.remove(s) } }
        }
    }

    // === This device's own key ===

    /** Put this device's own key on [server] and prove it signs in. Returns an
     * error line, or null when it worked or there is no device key. */
    private suspend fun enrolDeviceKey(server: Server, generatedPrivate: String): String? {
        // Having no device key is not an error.
        if (!c.ssh.hasDeviceKey) return null
        val pub = withContext(p.io) { c.ssh.deviceKey(true) }
            ?: return "This device could not make its own key. Nothing else was changed."
        val script = c.keys.addScript(pub)
            ?: return "This device's key looks wrong, so it was not sent."
        val r = withContext(p.io) { c.runScript(server, SshWho.Pem(generatedPrivate), script) }
        // Success is the marker in stdout, not the exit code.
        if (r?.out?.contains("LIBREADMIN_OK") != true) {
            return "${server.name} did not take this device's key."
        }

        val who = c.enroll.deviceWhoPublic()
            ?: return "This device could not use its own key."
        val proven = withContext(p.io) { c.sshProbe(server, who) } == SshOutcome.OK
        if (!proven) {
            return "${server.name} took this device's key but wouldn't sign in with it."
        }
        // The device key is recorded only after it has been proven to sign in.
        c.enroll.recordKey(server, pub)
        return null
    }

    // === Fingerprints and revoking ===

    private fun fingerprintOf(addr: String, hostKeyLine: String): String? {
        // The first space-separated "SHA256:" token on any line.
        return c.ssh.fingerprints("$addr $hostKeyLine")
            .lineSequence()
            .flatMap { it.split(' ').asSequence() }
            .firstOrNull { it.startsWith("SHA256:") }
    }

    internal fun redeemFailed(r: RunResult, name: String): String {
        val err = r.err.lowercase()
        // The host-key check comes first so that its stderr text isn't matched by the substring
        // checks below.
        if (Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.HOSTKEY) {
            return "That isn't the server the invite is for: its identity doesn't match. Nothing was sent."
        }
        // "ran out" is tested before "refused" so an expired invite gets the more specific
        // message.
        if (err.contains("ran out")) {
            return "That invite has run out. Make a new one on the server: libreaccess invite"
        }
        if (err.contains("refused") || Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH) {
            return "That invite was already used, or has run out. Make a new one on the server: libreaccess invite"
        }
        if (err.contains("not found") || err.contains("command not found")) {
            return "$name doesn't have libreaccess installed."
        }
        if (EnrollHub.unreachable(r.exit, r.err) || r.timedOut) {
            return "Couldn't reach $name. Check it is on and this device can reach it, then try again."
        }
        // The last non-blank stderr line is appended. For example, "x\nboom\n\n" gives " (boom)",
        // and blank stderr gives nothing.
        val tail = r.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" } ?: ""
        return "$name did not take the invite$tail. Nothing else was changed."
    }

    /** The key's fingerprint: the one on the server record, else the key
     * store's, else empty. */
    fun keyFp(s: Server): String = s.keyFp ?: c.keys.fingerprint(s).orEmpty()

    /** The server-side command that revokes the key with fingerprint [fp],
     * single-quoted. */
    internal fun revokeCommand(fp: String) = "libreaccess revoke '$fp'"

    /** Take the key this device keeps for [s] away on the server. */
    suspend fun revoke(s: Server): AccessRevoke {
        // No key, or no well-formed fingerprint for it: nothing to revoke.
        val emptied: AccessRevoke = AccessRevoke.NO_KEY
        val key = c.keys.item(s) ?: return emptied
        // A well-formed fingerprint is "SHA256:" plus 43 base64 characters, the unpadded form of a
        // 32-byte digest (44 characters minus one "="). Anything else, including the empty string
        // from keyFp, returns NO_KEY, so no unchecked text reaches the revoke command.
        val fp = keyFp(s).takeIf { Regex("SHA256:[A-Za-z0-9+/]{43}").matches(it) } ?: return emptied

        // Where this device is enrolled, rewrite its authorized_keys first.
        if (c.enroll.enrolledOn(s)) {
            // If the authorized_keys body can't be had, the rewrite is skipped and the revoke
            // below still runs.
            withContext(p.io) { c.enroll.devicePublic(false) }?.let { AuthorizedKeys.body(it) }?.let { authorized ->
                val r = withContext(p.io) { revokeByRemoveLines(s, key, authorized) }
                if (!r.out.contains("LIBREADMIN_OK")) {
                    // A failed rewrite returns here, so the invite's key is never revoked while
                    // the device's own key isn't in place. AUTH means the key no longer signs in,
                    // so it counts as gone. Network and host-key failures read as unreachable.
                    return when {
                        Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH -> AccessRevoke.GONE
                        !EnrollHub.unreachable(r.exit, r.err) && !r.timedOut &&
                            Ssh.classify(r.exit, r.err, r.timedOut) != SshOutcome.HOSTKEY -> AccessRevoke.FAILED
                        else -> AccessRevoke.UNREACHABLE
                    }
                }
            }
        }

        val r = withContext(p.io) { revokeFingerprint(s, key, fp) }
        // After exit 0 or 2 the key no longer signs in, so the open connection is dropped without
        // promoting the fallback.
        if (r.exit == 0 || r.exit == 2) c.ssh.closeConnection(s, readOnly = false)

        return when {
            r.exit == 0 -> AccessRevoke.DONE
            // Exit 2 counts as gone only when the run finished. A timeout falls through to
            // unreachable.
            r.exit == 2 && !r.timedOut -> AccessRevoke.GONE
            r.exit == 3 -> AccessRevoke.KEPT
            Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH -> AccessRevoke.GONE
            EnrollHub.unreachable(r.exit, r.err) || r.timedOut -> AccessRevoke.UNREACHABLE
            // A changed host key reads as unreachable.
            Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.HOSTKEY -> AccessRevoke.UNREACHABLE
            else -> AccessRevoke.FAILED
        }
    }

}
