package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.AllowState
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretsStatus

/**
 * How the panel talks about LibreVault: install it, unlock it, allow the app,
 * always in the same words wherever the user happens to look.
 */
object LibreVaultNeeded {

    /** Said while the panel is still waiting for LibreVault's answer. */
    const val WAITING = "Waiting for LibreVault to answer."

    /** Said while LibreVault is opening the vaults. */
    const val OPENING = "Waiting for LibreVault to open your vaults."

    /** Said when the saved password will be used as soon as LibreVault is unlocked. */
    const val SILENT = "Unlock LibreVault to continue. The saved password is used as soon as it is open."

    /** Pieces of text that mark a line as waiting on LibreVault. */
    private val WAIT_MARKS = listOf(
        "LibreVault has not said",
        "LibreVault does not give it back yet",
        "isn't in LibreVault yet",
        "can't be read from LibreVault",
        WAITING,
        OPENING,
    )

    /**
     * isWaiting compares lines against these exact sentences, so rewording one here also changes
     * which lines count as waits.
     */
    fun line(status: SecretsStatus): String = when (status) {
        SecretsStatus.NOT_INSTALLED -> "Install LibreVault to keep passwords and keys."
        SecretsStatus.LOCKED -> "Unlock LibreVault to continue."
        SecretsStatus.AVAILABLE -> "LibreVault refused to keep that. " +
            "Open LibreVault, allow ${Brand.name}, then try again."
    }

    /** What a question waiting on a key asks the user to do, depending on the status. */
    fun keyLine(status: SecretsStatus): String =
        if (status == SecretsStatus.LOCKED) "Unlock LibreVault, then press Unlock again."
        else "Allow ${Brand.name} in LibreVault, then press Unlock again."

    /** Whether a line is one of the key lines the panel itself writes. */
    fun isKeyLine(text: String): Boolean =
        text == keyLine(SecretsStatus.LOCKED) || text == keyLine(SecretsStatus.AVAILABLE)

    /** Whether a line asks the user to unlock LibreVault or to allow the app in it. */
    fun isVaultLine(text: String): Boolean =
        text.startsWith("Unlock LibreVault") ||
        text.startsWith("Allow ${Brand.name} in LibreVault")

    /** Whether LibreVault has declined or refused this app. */
    fun refusedForSure(c: Controller): Boolean {
        // Secrets that are not LibreVault's cast to null, so they never count as refused.
        val v = c.p.serverSecrets as? org.zalvotix.admin.platform.LibreVaultSecrets
        val state = v?.allowState
        return state == AllowState.DECLINED || state == AllowState.REFUSED
    }

    /** The line shown while the panel waits on LibreVault. */
    fun waitLine(c: Controller): String {
        val status = c.secrets.status
        return when {
            status == SecretsStatus.NOT_INSTALLED -> line(status)
            status == SecretsStatus.LOCKED ->
                if (notSetUp(c)) setUpLine(c) else line(status)
            // Secrets that are not LibreVault's count as allowed here. A pending approval or an
            // explicit notAllowed falls through to the allow line.
            status == SecretsStatus.AVAILABLE && !c.vaultApprovalWaiting &&
                (c.p.serverSecrets as? org.zalvotix.admin.platform.LibreVaultSecrets)
                    ?.notAllowed != true ->
                if ((c.p.serverSecrets as? org.zalvotix.admin.platform.LibreVaultSecrets)
                        ?.opening == true) OPENING else WAITING
            else -> "Allow ${Brand.name} in LibreVault to continue."
        }
    }

    /** Whether a line describes a wait on LibreVault rather than a finished result. */
    fun isWaiting(c: Controller, text: String): Boolean {
        // Lines labelled "root login: " are checked without the label. A line without it is kept
        // whole.
        val t = text.substringAfter("root login: ").trim()
        // A blank line is never a wait.
        if (t.isEmpty()) return false
        // The panel's own vault lines are always a wait.
        if (isVaultLine(t) || isKeyLine(t) || t == SILENT) return true
        if (t == line(SecretsStatus.LOCKED)) return true
        if (t == setUpLine(c)) return true
        // A refusal is only a wait while LibreVault has not refused for sure.
        if (t == line(SecretsStatus.AVAILABLE)) return !refusedForSure(c)
        // Substring match, so longer lines that embed one of these marks also count as waits.
        return WAIT_MARKS.any { t.contains(it) }
    }

    /** Installs LibreVault when it can be fetched. */
    fun install(c: Controller) {
        if (c.canFetchLibreVault()) c.installLibreVault()
    }

    /**
     * True when LibreVault reports that no vault is set up.
     * Reads [Controller.secretsRev] so callers notice when the secrets change.
     */
    fun notSetUp(c: Controller): Boolean {
        // The value is discarded on purpose; the read is what matters, so keep it.
        c.secretsRev
        // Only an explicit false counts. Other secrets or an unknown setup state give false.
        return (c.p.serverSecrets as? LibreVaultSecrets)?.vaultSetUp == false
    }

    /**
     * Only the "android" kind says phone. Every other kind, including unknown ones, says computer.
     */
    fun setUpLine(c: Controller): String =
        "Set up LibreVault on this " +
            "${if (c.p.device.kind == "android") "phone" else "computer"}."

    /** Setting up goes through the same opening of LibreVault as unlocking. */
    fun setUp(c: Controller) = unlock(c)

    /** True while the panel waits for LibreVault to open. */
    var unlocking by mutableStateOf(false)
        private set

    /** How long the spinner waits for the secrets before giving up. */
    const val UNLOCK_SPINNER_MS = 10_000L

    /** Opens LibreVault and waits for the secrets to become available. */
    fun unlock(c: Controller) =
        tracked(c) { (c.p.serverSecrets as? LibreVaultSecrets)?.openUnlock() }

    /** Runs [open] and keeps the spinner up until the secrets are available or the time runs out. */
    fun tracked(c: Controller, open: suspend () -> Unit) {
        // Set before launching, so the spinner shows before the coroutine starts.
        unlocking = true
        c.scope.launch {
            try {
                open()
                var waited = 0L
                // Checks every 250 ms for up to 10_000 ms, at most 40 checks, and stops early once
                // the secrets are available.
                while (!c.secretsAvailable && waited < UNLOCK_SPINNER_MS) {
                    delay(250)
                    waited += 250
                }
            } finally {
                // Cleared in finally, so the spinner also goes away if open throws or the scope is
                // cancelled.
                unlocking = false
            }
        }
    }

    /** Opens the vault and retries what the user was doing once it is unlocked. */
    fun unlockThen(c: Controller, retry: () -> Unit) {
        // Stored before the unlock starts, so it is already in place when the secrets become
        // available.
        c.retryAfterUnlock = retry
        unlock(c)
    }
}
