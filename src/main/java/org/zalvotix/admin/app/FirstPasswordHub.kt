package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.withContext

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.platform.FirstKeyring
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretsStatus

/**
 * "Pick your first password". Sets the first password for a paired device
 * whose `paired.needsPassword` flag is up. Where the server wants it, the
 * phone is then put on the server's keyring, and sign-in is told it is
 * finished.
 *
 * A failed keyring step never costs the password: it is already set, so
 * the hub is simply done.
 */
class FirstPasswordHub(private val controller: Controller) {

    /** True while the paired device still owes its first password. */
    fun owed(s: Server): Boolean = s.paired?.needsPassword == true

    /**
     * The message for "will [save] work?", or null when it will. The button
     * ([canSave]) and [save] share this one check.
     */
    fun check(password: String, again: String): String? = when {
        password.length < MIN -> "Use at least $MIN characters."
        password.length > MAX -> "Use at most $MAX characters."
        // An empty second entry is not yet called a mismatch, so no error shows before it is
        // typed. canSave and save still demand that both entries match.
        again.isNotEmpty() && again != password -> "The two passwords are not the same."
        else -> null
    }

    /** [check] says null AND the two entries are identical. */
    fun canSave(password: String, again: String): Boolean = check(password, again) == null && again == password

    /**
     * Turns the server's coded answer into the words to show and whether
     * trying again may help. `sync_failed`, an offline call and any 5xx
     * answer are reported as "nothing was changed" and may be retried.
     */
    internal fun words(code: String, status: Int, offline: Boolean, said: String): Pair<String, Boolean> {
        // Transient failures are checked before the code is mapped. A 5xx answer carrying
        // "password_short" is still reported as retryable.
        if (code == "sync_failed" || offline || status in 500..599) {
            return "The server couldn't save your password just now. " +
                "Nothing was changed: try again in a moment." to true
        }
        return when (code) {
            "password_short" -> "Use at least $MIN characters." to false
            "password_long" -> "Use at most $MAX characters." to false
            "missing" -> "Type a password first." to false
            "slow_down" -> "Too many tries. Wait a few minutes and try again." to true
            // This account's password is not set from the app.
            "use_panel" -> "This account's password is changed in the server's " +
                "own control panel." to false
            // The device itself was signed out of the server: pairing again is the remedy.
            "device_revoked" -> "This device was signed out of the server. Pair it again." to false
            else -> said to false
        }
    }

    /** A [save] is in flight; also gates a second one. */
    var busy by mutableStateOf(false)

    /** The words to show on the screen; empty when there is nothing to say. */
    var message by mutableStateOf("")

    /** Pressing again could get a different answer. */
    var tryAgain by mutableStateOf(false)

    /** Id of the server the hub is done for, or null. */
    var doneFor by mutableStateOf<String?>(null)

    /** Where the keyring step stands. */
    var keyring by mutableStateOf(KeyringStep.NONE)

    /** The recovery code minted for a freshly made keyring, or null. */
    var code by mutableStateOf<String?>(null)

    /**
     * Server id and typed password held while a keyring install waits for
     * libre-vault, so [retryWaiting] can try the hand-over again without
     * asking for the password a second time.
     */
    private var waiting: Pair<String, String>? = null

    /**
     * The blocking half of the keyring hand-over: mints a recovery code,
     * asks the server secrets to make the first keyring with the typed
     * password, and reports what landed. Run off the main thread.
     */
    internal fun handOver(s: Server, password: String): HandOver {
        // The code is minted before the outcome is known. It is kept only when the result is DONE.
        val minted = RecoveryCode.make(controller.p.crypto.randomBytes(20))
        // A thrown exception counts as FAILED, which ends in LATER.
        val r = runCatching { controller.p.serverSecrets.firstKeyring(password, minted) }
            .getOrDefault(FirstKeyring.FAILED)
        controller.p.log("first password: keyring ${r.name.lowercase()}")
        return when (r) {
            FirstKeyring.DONE -> HandOver(KeyringStep.MADE, minted, null)
            // This phone already holds a keyring: nothing to make.
            FirstKeyring.HAS_KEYRING -> HandOver(KeyringStep.NONE, null, null)
            FirstKeyring.NOT_HERE ->
                if (controller.p.serverSecrets.status == SecretsStatus.NOT_INSTALLED) {
                    // Only this branch holds the typed password in memory, so that retryWaiting
                    // can reuse it.
                    HandOver(KeyringStep.INSTALL, null, s.id to password)
                } else {
                    HandOver(KeyringStep.LATER, null, null)
                }
            // The password is set; the keyring can wait.
            FirstKeyring.TOO_OLD, FirstKeyring.FAILED -> HandOver(KeyringStep.LATER, null, null)
        }
    }

    /** Apply [handOver]'s verdict onto the hub's visible state. */
    private fun apply(r: HandOver) {
        // Each verdict replaces the hold. Any step other than INSTALL drops the held password.
        waiting = r.hold
        code = r.code
        keyring = r.step
    }

    /** A [handOver]'s verdict, before it is applied. */
    internal class HandOver(val step: KeyringStep, val code: String?, val hold: Pair<String, String>?)

    /**
     * Runs the waiting keyring hand-over once more. False when nothing is
     * waiting, the server is no longer listed, or libre-vault is still not
     * installed.
     */
    suspend fun retryWaiting(): Boolean {
        val (id, password) = waiting ?: return false
        /**
         * If the server is gone, the held password is dropped. Otherwise it would wait forever.
         */
        val s = controller.servers.find { it.id == id } ?: run { waiting = null; return false }
        val r = withContext(controller.p.io) {
            // If libre-vault is still missing, nothing is changed and the hold stays for a later
            // retry.
            if (controller.p.serverSecrets.status == SecretsStatus.NOT_INSTALLED) null
            else handOver(s, password)
        } ?: return false
        apply(r)
        if (r.step == KeyringStep.MADE) controller.sso.afterPassword(s, password, true)
        return true
    }

    /**
     * [Save]. True when the password was set (or was already there); false
     * leaves the screen on its message.
     */
    suspend fun save(s: Server, password: String, again: String): Boolean {
        if (busy) return false
        check(password, again)?.let { message = it; tryAgain = false; return false }
        // This catches an empty second entry, which check lets through.
        if (again != password) { message = "Type the same password twice."; tryAgain = false; return false }
        // busy is set before the first suspension and cleared in finally. A throw or cancellation
        // therefore never leaves the button locked.
        busy = true
        message = ""
        tryAgain = false
        try {
            // The call runs on IO through the pair's public-call path.
            val set = withContext(controller.p.io) {
                controller.pair.onServerPublic(s) { call, base, access ->
                    controller.pair.api.passwordFirst(call, base, password, access)
                }
            }
            when (set) {
                is AppResult.Ok -> {
                    // The flag is cleared before any keyring work. A keyring step that fails or
                    // throws later cannot make the device owe its password again.
                    finish(s)
                    // Continue from the server's current row.
                    val ack = fresh(s)
                    if (wantsKeyring(ack)) {
                        keyring = KeyringStep.MAKING
                        val made = withContext(controller.p.io) { handOver(ack, password) }
                        apply(made)
                    }
                    // This runs whether or not a keyring was attempted or made.
                    controller.sso.afterPassword(ack, password, true)
                    return true
                }
                is AppResult.Err -> {
                    // This returns true without a keyring step and without telling sign-in.
                    if (set.code == "password_exists") {
                        // The password was already set: treat it as done.
                        finish(s)
                        message = "You already have a password."
                        return true
                    }
                    val (words, retry) = words(set.code, set.status, set.offline, set.message)
                    message = words
                    tryAgain = retry
                    controller.p.log("first password: ${set.code}")
                    return false
                }
            }
        } finally {
            busy = false
        }
    }

    /**
     * Whether this phone should be put on the server's keyring now: a member
     * device on a server that keeps its own keyring, with no kept keyring
     * confirmed for this login, and libre-vault not already set up here.
     */
    fun wantsKeyring(s: Server): Boolean {
        val p = s.paired ?: return false
        // An unchecked keyring counts as not kept. Only a confirmed kept keyring skips this step.
        return p.isMember && controller.keepsOwnKeyring(s) &&
            (!p.keyringChecked || !p.keyringKept) &&
            (controller.p.serverSecrets as? LibreVaultSecrets)?.vaultSetUp != true
    }

    /**
     * Probes a member server (failures are ignored), then returns its current
     * row, or [s] if it is no longer listed.
     */
    private suspend fun fresh(s: Server): Server {
        if (s.paired?.isMember == true) {
            // The probe only refreshes the listed row. Its failure leaves the stale row to be
            // used.
            withContext(controller.p.io) { runCatching { controller.pair.probe(s) } }
        }
        return controller.servers.find { it.id == s.id } ?: s
    }

    /**
     * After a join whose code already set the password: offers the member
     * keyring and, once it is made, finishes sign-in.
     */
    suspend fun afterJoin(s: Server, password: String) {
        val fresh = fresh(s)
        if (!wantsKeyring(fresh)) return
        keyring = KeyringStep.MAKING
        // doneFor is set before navigating, so the screen opens in its done state.
        doneFor = fresh.id
        controller.go(Screen.ChoosePassword(fresh.id))
        val r = withContext(controller.p.io) { handOver(fresh, password) }
        apply(r)
        if (r.step == KeyringStep.MADE) controller.sso.afterPassword(fresh, password, true)
    }

    /**
     * The password is set: clear the server's `needsPassword` flag, save the
     * list, and mark the hub done for [s].
     */
    private fun finish(s: Server) {
        val i = controller.servers.indexOfFirst { it.id == s.id }
        if (i >= 0) {
            val row = controller.servers[i]
            val p = row.paired
            if (p != null) {
                // The row is replaced by a copy, not changed in place. The list is saved only when
                // the row is paired, yet the hub is marked done either way.
                controller.servers[i] = row.copy(paired = p.copy(needsPassword = false))
                controller.save()
            }
        }
        doneFor = s.id
        message = ""
    }

    /** Resets the hub for the next time it opens. */
    fun leave() {
        message = ""
        tryAgain = false
        doneFor = null
        code = null
        // This drops any password held for a pending install.
        waiting = null
        keyring = KeyringStep.NONE
    }

    companion object {
        /** The password length bounds. */
        const val MIN = 12
        const val MAX = 128
    }
}
