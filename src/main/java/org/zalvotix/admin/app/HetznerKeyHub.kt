package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.hetzner.HetznerTokenFlow
import org.zalvotix.admin.platform.TerminalSession

/**
 * Signing in to Hetzner to get its token: the console opens in the app and
 * [HetznerTokenFlow] hands the token over, or the owner pastes it instead.
 */
class HetznerKeyHub(private val c: Controller) {

    companion object {
        /**
         * Same string as HetznerHub.ID, so the token is saved under the entry HetznerHub reads.
         */
        const val ID = "hetzner-cloud"
    }

    /** The token flow, alive while the console is up. */
    var flow by mutableStateOf<HetznerTokenFlow?>(null)
        private set

    /** The console window the sign-in runs in. */
    var session: TerminalSession? by mutableStateOf(null)
        private set

    /** Whether the paste box is shown instead of the console. */
    var pasting by mutableStateOf(false)

    /** Whether this device can open the sign-in console. Asked each time. */
    val canSignIn: Boolean get() = c.p.hetznerSignIn.available

    /** Try to open the console. Returns whether it did. */
    fun start(): Boolean {
        // A console already up counts as opened, so no second one starts.
        if (flow != null) return true
        if (!canSignIn || !c.companyKeys.ready) {
            c.p.log("hetzner link: cannot open the sign-in here (${if (!canSignIn)
                "this device has no in-app window, paste instead" else "LibreVault is not ready"})")
            return false
        }
        val f = HetznerTokenFlow(c.ovh.keyName(), { c.p.log(it) }, { token ->
            c.p.log("hetzner link: token made, handing it to LibreVault")
            // Closing first drops the flow, so a later start builds a fresh one.
            close()
            save(token)
        })
        val t = c.p.hetznerSignIn.open("https://console.hetzner.cloud/", f, c.settings.inspectPages)
            ?: return false
        flow = f
        session = t
        pasting = false
        c.p.log("hetzner link: console opened in the app")
        return true
    }

    /** Puts the token into the draft, then checks and saves it. */
    internal fun save(token: String) {
        // checkAndSave works from the draft, so the phase and token go in first.
        c.providers.phase = DraftPhase.EDITING
        c.providers.draft["token"] = token
        c.p.log("hetzner link: checking the token with one read-only question")
        c.providers.checkAndSave(ID)
    }

    /** Closes the console and drops the flow. */
    fun close() { session?.close(); session = null; flow = null }

    /** The owner pastes the token: the flow gives up, the console closes and the paste box shows. */
    fun pasteInstead() {
        c.p.log("hetzner link: person chose to paste the token")
        // The flow is told to give up before its console closes.
        flow?.giveUp()
        close()
        pasting = true
    }

    /** Back in the console's own history first; closes it once there is nothing left to go back to. */
    fun back() {
        // With no session, back() gives null and the console is closed.
        if (session?.back() != true) close()
    }
}
