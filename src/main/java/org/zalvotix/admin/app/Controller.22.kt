package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.unlock.UnlockOutcome
import org.zalvotix.admin.unlock.UnlockOutput
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

/** Runs the server operations against the [Platform], the ssh access and the managed keys. */
class Controller(
    private val platform: Platform,
    /** The shared, reactive server store. */
    private val servers: SnapshotStateList<Server>,
    private val ssh: SshAccess,
    private val keys: ManagedKeys,
) {
    // ── Unlock panel verbs ─────────────────────────────────────────────────────────────────

    private var unlockNextDiskMs = Units.cryptrootRetryMs
    private suspend fun unlockFlow(target: Server, panel: UnlockPanel, secret: CharArray) {

        var s = unlockServerFor(target, panel) ?: run { platform.log("unlock ${target.name}: stopped before connecting (${panel.phase}: ${panel.message})")
            return }
        // Whether the server's "ssh as" name has been tried already.
        var triedName = s.unlock?.alias != null
        // This device's own key, when the server keeps it in its unlock and has no unlock key of its own yet.
        var deviceKeyWho: SshWho.Pem? = null
        if (s.paired?.keyInUnlock == true && s.unlockKeyFp == null) {
            deviceKeyWho = (withContext(platform.io) { deviceKeyLookup() } as? SshWho.Pem)
        }
        // Whether the device's own key leads and the managed key is still left to fall back to.
        var ownKeyPrimary = false
        // Whether this device's own key has been looked up and tried already.
        var deviceKeyTried = false
        if (deviceKeyWho != null) {
            val fp = enroll.devicePublic(false)?.let { keys.fingerprintOf(it) } ?: "?"
            platform.log("unlock ${s.name}: using this device's own key ($fp), which the server keeps in its unlock")
            ownKeyPrimary = true
            // Marked as tried so that a refused key does not look up the device key a second time.
            deviceKeyTried = true
        }

        platform.log("unlock ${s.name}: key ready, agent ${if (keys.inAgent(s)) "holds it" else "does not hold it"}")
        // The agent only needs to be ready when it doesn't already hold the key.
        if (!keys.inAgent(s) && ssh.ready() != SignIn.OK) {
            failUnlock(panel, "Your SSH agent isn't ready. Unlock your SSH key, then press Unlock again.")
            return
        }
        if (Commands.unlockLogin(s, platform.launcher.knownHostsUnlockPath()) == null) {
            failUnlock(panel, "This server has no unlock address.")
            return
        }
        // A new unlock key that isn't verified yet is tried on its own first.
        val sock = keys.agent.sock
        // The new key is used only while it is unverified, the agent socket is known, and its
        // public key is both on disk and in the agent.
        var useNewKey = s.unlockKeyFp != null && !s.unlockKeyVerified && sock != null
            && platform.local.exists(keys.pubPath(s)) && keys.inAgent(s)
        val newKeyLogin = if (useNewKey) {
            Commands.unlockLoginNewKey(s, hosts, platform.launcher.knownHostsUnlockPath(), sock!!, keys.pubPath(s))
        } else {
            null
        }
        // No login could be built for the new key, so the old one is used.
        if (newKeyLogin == null) useNewKey = false
        var activeWho: SshWho? = deviceKeyWho
        var attempt = 1
        loop@ while (true) {
            panel.phase = UnlockPhase.CONNECTING
            // A device key picked earlier takes precedence; otherwise the new key is used alone,
            // or the normal login.
            val who = activeWho ?: if (useNewKey) SshWho.ManagedAlone else SshWho.Login
            val call = SshCall(SshTo.OfServer(s, SshAt.UNLOCK), who, "cryptroot-unlock", timeoutMs = 60_000)
            val out = withContext(platform.io) {
                ssh.execInteractive(call, secret, panel)
            }
            // A closed panel ends the flow at once, before the outcome is read or the panel is
            // touched again.
            if (panel.closed) return
            val shot = UnlockOutput.classify(out.exit, out.out, out.err, out.timedOut)
            platform.log("unlock ${s.name}: unlock address answered ${shot.outcome} (exit=${out.exit}, timedOut=${out.timedOut})")
            val withPassword = shot.outcome == UnlockOutcome.SENT
            when (shot.outcome) {
                UnlockOutcome.UNLOCKED, UnlockOutcome.SENT -> {
                    if (useNewKey) {
                        // The server is looked up by id because the list may have changed during
                        // the call. If it is gone, nothing is marked or saved.
                        run { val si = servers.indexOfFirst { it.id == s.id }; if (si >= 0) { servers[si] =
                            servers[si].copy(unlockKeyVerified = true)
                            save()
                        } }
                        say("${Brand.name}'s key unlocked ${s.name}. The old unlock key can be removed from its page when you want.")
                        useNewKey = false
                    }
                    panel.phase = UnlockPhase.STARTING
                    if (withPassword) panel.message = "The password was sent. Waiting for ${s.name} to start."
                    // Stores the disk password when the user asked to remember it.
                    val rememberDisk = {
                        if (panel.remember && secretsAvailable) {
                            // A failing secret store does not stop the unlock. The revision only
                            // goes up when the save reports true.
                            runCatching {
                                if (secrets.save(SecretKind.DISK_PASSWORD, s.id, String(secret))) secretsRev++
                            }
                        }
                    }
                    // A sent password is only stored once the server is back online.
                    if (!withPassword) rememberDisk()
                    // After a sent password the server gets a longer grace to start.
                    val grace = if (withPassword) unlockNextDiskMs * 6 else unlockNextDiskMs
                    attempt = when (waitForServer(s, panel, attempt, grace)) {
                        Wait.ONLINE -> {
                            // Storing only here means a password that fails to open the disk is
                            // never remembered.
                            if (withPassword) rememberDisk()
                            panel.phase = UnlockPhase.ONLINE; panel.message = ""
                            checkOne(s)
                            return
                        }
                        Wait.CLOSED -> return
                        Wait.STILL_LOCKED -> {
                            // A password was sent and the disk still asks, so that password was
                            // the wrong one. With no password sent, the loop just connects again.
                            if (withPassword) {
                                failUnlock(panel, "${s.name} is asking for its disk password again, so the one sent didn't open the disk.", UnlockPhase.WRONG)
                                return
                            }
                            attempt += 1; continue@loop
                        }
                        Wait.TIMEOUT -> {
                            failUnlock(panel, "The disk was unlocked, but ${s.name} hasn't come back yet. Give it a few minutes, then press Check again.")
                            return
                        }
                    }
                }
                UnlockOutcome.WRONG_PASSWORD -> {
                    failUnlock(panel, "That password didn't work. Try again.", UnlockPhase.WRONG)
                    return
                }
                UnlockOutcome.TOO_MANY_TRIES -> {
                    failUnlock(panel, "Too many wrong tries. ${s.name} has to be restarted from the provider's console before it asks again.")
                    return
                }
                UnlockOutcome.NOT_READY -> {
                    failUnlock(panel, "${s.name} isn't asking for the password yet. Wait a few seconds and try again.")
                    return
                }
                UnlockOutcome.KEY_REFUSED -> {
                    // The new unlock key may not be in place yet: fall back to the old one.
                    if (useNewKey) {
                        panel.message = "The new unlock key wasn't accepted yet, so the old one is used."
                        useNewKey = false
                        continue@loop
                    }
                    // Try this device's own key, once.
                    if (!deviceKeyTried) {
                        val deviceKey = withContext(platform.io) { deviceKeyLookup() } as? SshWho.Pem
                        deviceKeyTried = true
                        if (deviceKey != null) {
                            activeWho = deviceKey
                            platform.log("unlock ${s.name}: key refused, trying this device's own key")
                            continue@loop }
                    }
                    // When this device's own key led and was refused, fall back to the managed key.
                    if (activeWho != null && ownKeyPrimary) {
                        platform.log("unlock ${s.name}: this device's key was refused, trying ${Brand.name}'s key for ${s.name}")
                        activeWho = null
                        ownKeyPrimary = false
                        continue@loop
                    }
                    // The "ssh as" name is tried at most once; it counts as tried from the start
                    // when the server already has one.
                    val alias = if (triedName) null else unlockFileAlias(target)
                    if (alias == null) {
                        failUnlock(panel, unlockKeyRefusedText(s)); return
                    }
                    platform.log("unlock ${s.name}: key refused, trying the key of ssh name $alias")
                    // Only this local copy gets the alias, and the stored server is left as it is.
                    s = s.copy(unlock = s.unlock!!.copy(alias = alias))
                    triedName = true
                    activeWho = null
                    continue@loop
                }
                UnlockOutcome.NO_ANSWER -> {
                    val d = shot.detail
                    failUnlock(panel, ("Couldn't reach the unlock address. $d").trim())
                    return
                }
                UnlockOutcome.TIMED_OUT -> {
                    failUnlock(panel, "No answer from the unlock address. Try again in a moment.")
                    return
                }
                UnlockOutcome.HOST_KEY_CHANGED -> {
                    failUnlock(panel, "The unlock address now shows a different identity than before. Do not type your password. It can be a reinstall of the server, or someone in between. Check with your provider, and only then remove the old line from known_hosts_unlock.", UnlockPhase.CHANGED_KEY)
                    return
                }
                UnlockOutcome.HOST_KEY_UNKNOWN -> {
                    // The first contact with an unknown host key ends this run in the key-learning
                    // step, and no password is sent.
                    learnKey(s, panel)
                    return
                }
                UnlockOutcome.OTHER -> {
                    val d = shot.detail
                    failUnlock(panel, "The server answered with: ${if (d.isBlank()) "nothing I understand" else d}")
                    return
                }
            }
        }
    }

    // Pure helpers — no state, no Platform. Kept on the companion so callers read
    // `Controller.looksLikeZalvoTix(body)`.
    companion object {
        /**
         * Any one of these three keys counts as a match. A body that is not JSON, or not a JSON
         * object, gives false.
         */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            val o = Json.parseToJsonElement(body).jsonObject
            o.containsKey("etag") || o.containsKey("hostedWith") || o.containsKey("accent")
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The result of waiting for the server after an unlock.
     */
    private enum class Wait { ONLINE, STILL_LOCKED, TIMEOUT, CLOSED }
}
