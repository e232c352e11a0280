package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server

class InviteFlow(private val c: Controller, val server: Server) {

    enum class Phase { PICK, MAKING, READY }

    var phase by mutableStateOf(Phase.PICK)
        private set
    var person by mutableStateOf<String?>(null)
    var deviceName by mutableStateOf("")

    /** A failure that needs to be seen. */
    var error by mutableStateOf<String?>(null)

    /** The made invite, null until one exists. */
    var invite by mutableStateOf<People.Invite?>(null)
        private set

    /** Not null once the code has actually been emailed. */
    var emailedTo by mutableStateOf<String?>(null)
        private set

    /**
     * Only one invite can be started at a time, and only after someone is picked.
     */
    val canMake get() = phase == Phase.PICK && person != null

    fun pick(username: String) {
        person = username
        error = null
    }

    /** The device name to send: the one typed, else one made from the
     *  person's name (or username). */
    private fun nameForInvite(who: String): String {
        val device = plainDevice(deviceName)
        // If the typed name is only symbols, it cleans down to empty, and the name is then built
        // from the person instead.
        if (device.isNotEmpty()) return device
        val known = c.peopleHub.people[server.id]?.firstOrNull { it.username == who }?.name
        val named = known?.takeIf { it.isNotBlank() } ?: who
        return plainDevice(DeviceNames.invited(named))
    }

    /** Makes an invite without an email. */
    suspend fun make() {
        val who = person ?: return
        // Stops a second call from starting another invite while one is being made or is already
        // made.
        if (phase != Phase.PICK) return
        phase = Phase.MAKING
        error = null
        val nameToSend = nameForInvite(who)
        val err = c.peopleHub.invite(server, who, nameToSend)
        // The hub keeps one shared invite for all servers, so a result belonging to another server
        // is ignored.
        val made = c.peopleHub.invite?.takeIf { it.first == server.id }?.second
        if (err == null && made != null) {
            invite = made
            phase = Phase.READY
        } else {
            error = err ?: "${server.name} didn't make the invite."
            phase = Phase.PICK
        }
    }

    /** Revokes the code made without an email, then makes a new one that is
     *  emailed to [address]. */
    suspend fun emailIt(address: String) {
        val made = invite ?: return
        val who = person ?: return
        if (phase != Phase.READY) return
        phase = Phase.MAKING
        error = null
        // The unemailed code is revoked first so two codes are never live at once. If revoking
        // fails, the old code stays shown.
        c.peopleHub.cancelInvite(server, made.id)?.let {
            error = "$it Nothing was emailed, so only one code is live."
            phase = Phase.READY
            return
        }
        val nameToSend = nameForInvite(who)
        val err = c.peopleHub.invite(server, who, nameToSend, email = address.trim())
        val made2 = c.peopleHub.invite?.takeIf { it.first == server.id }?.second
        if (err == null && made2 != null) {
            invite = made2
            phase = Phase.READY
            if (made2.emailed == true) {
                // Falls back to the typed address when the server doesn't report one.
                emailedTo = made2.emailedTo ?: address.trim()
            } else {
                error = "The email couldn't be sent. The code is below: share it yourself."
            }
        } else {
            // The old code was already revoked here, so nothing is live and picking starts over.
            invite = null
            error = err ?: "${server.name} didn't make the invite."
            phase = Phase.PICK
        }
    }

    /** Revokes the made invite, if any, and goes back to picking. */
    suspend fun cancel() {
        val made = invite ?: run {
            invite = null
            emailedTo = null
            phase = Phase.PICK
            return
        }
        // If revoking fails, the invite and phase are kept so it can be tried again.
        c.peopleHub.cancelInvite(server, made.id)?.let {
            error = it
            return
        }
        invite = null
        emailedTo = null
        phase = Phase.PICK
    }

    fun finish() {
        // Also clears the hub's shared invite so the next flow doesn't pick up this one.
        c.peopleHub.invite = null
        invite = null
        emailedTo = null
        phase = Phase.PICK
        person = null
        deviceName = ""
    }

    companion object {
        /** Keeps letters, digits, dots and underscores; other runs become one
         *  hyphen. Trimmed of hyphens and dots and cut to 40 characters. */
        fun plainDevice(name: String): String =
            name.trim().replace(Regex("[^A-Za-z0-9._]+"), "-").trim('-', '.').take(40)
    }
}
