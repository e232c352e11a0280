package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

/**
 * Everything behind "where do this server's backups go": the choices on offer, the steps to show,
 * and pairing a server with a LibreBackup.
 */
class OffsiteHub(private val c: Controller) {
    var working by mutableStateOf(false)

    /** Why the last attempt failed, or its outcome; empty when there is nothing to say. */
    var message by mutableStateOf("")

    /** What is picked, or empty. */
    var picked by mutableStateOf("")

    /** An address the user typed. */
    var address by mutableStateOf("")
    var open: String? by mutableStateOf(null)

    // Loose on shape; addressOk also refuses anything starting with "-".
    private val ADDRESS = Regex("[A-Za-z0-9.-]{1,253}(:[0-9]{1,5})?")

    /** The backup servers in this app, other than [lp], that have a working login. */
    fun mine(lp: Server): List<Server> =
        c.backupServers.backupServers().filter { it.id != lp.id && c.hasSsh(it) }

    /**
     * The providers that list servers, are built and fully automate ordering one. "any-vps" is
     * left out.
     */
    fun hosts(): List<ProviderInfo> = ProviderCatalogue.all.filter {
        ProviderJob.SERVERS in it.jobs &&
            it.id != "any-vps" &&
            it.built &&
            it.serversAutomation == "full"
    }

    /**
     * The choices, and which of them are on offer.
     *
     * @param lp this server, which never backs up to itself.
     */
    fun options(lp: Server): List<OffsiteOption> {
        // Computed once, so the note below counts the same list the USE_MINE row refers to.
        val mine = mine(lp)
        // Renting needs a computer that runs ssh, a working login and a provider that can rent.
        val sshReady = c.p.device.canRunSsh &&
            c.ssh.canDrive &&
            hosts().isNotEmpty()
        // The list order is the order the rows are shown. LP_CONNECT is always disabled.
        return listOf(
            OffsiteOption(
                OffsiteKind.USE_MINE,
                enabled = true,
                note = when {
                    mine.isEmpty() -> "Enter its address; the app shows the steps."
                    mine.size == 1 -> "${mine.first().name} is a LibreBackup in this app."
                    else -> "${mine.size} LibreBackups are in this app."
                },
            ),
            OffsiteOption(
                OffsiteKind.MAKE_NEW,
                enabled = sshReady,
                note = if (sshReady) "Rent a small server; the app sets it up."
                       else "Needs a computer with SSH and a hosting company.",
            ),
            OffsiteOption(
                OffsiteKind.OWN_SERVER,
                enabled = true,
                note = "On a server or computer you already have.",
            ),
            OffsiteOption(
                OffsiteKind.LP_CONNECT,
                enabled = false,
                note = "Space we host for you. Paid, and it supports ZalvoTix.",
            ),
            OffsiteOption(
                OffsiteKind.NOT_NOW,
                enabled = true,
                note = "It stays on the setup list.",
            ),
        )
    }

    /** The choice offered by default. */
    fun defaultKind(lp: Server): OffsiteKind = OffsiteKind.USE_MINE

    /**
     * The other servers with a working login that are not backup servers, do not run ZalvoTix
     * and are not paired members.
     */
    fun hostsForOwn(lp: Server): List<Server> = c.servers.filter {
        // A null runsZalvoTix or a null paired both count as not, so such a server is still
        // offered.
        it.id != lp.id &&
            c.hasSsh(it) &&
            !c.backupServers.isBackupServer(it) &&
            it.runsZalvoTix != true &&
            !(it.paired?.isMember == true)
    }

    /** The steps for setting up a LibreBackup on a machine the user already has. */
    fun ownSteps(lp: Server): List<String> = listOf(
        "On a Linux server or computer with spare disk, run: " +
            "curl -fsSL https://get.zalvotix.org/librebackup | bash",
        "Add it to this app with Add a server, or note its address.",
        "Come back here and choose Use a LibreBackup. It connects to ${lp.name} by itself.",
    )

    /** The steps for pairing by hand; [address] is shown when it is not blank. */
    fun manualSteps(lp: Server, address: String): List<String> = listOf(
        "On ${lp.name}: open ZalvoTix, then Backups, Locations, Connect to a LibreBackup. " +
            "It shows a code, an address and a fingerprint.",
        "On the LibreBackup${address.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()}: open Sources, Add a source, and " +
            "enter ${lp.name}'s address and that code. Or run " +
            "librebackup source accept NAME --address HOST:PORT --code CODE --fingerprint FP.",
        "Approve the source on the LibreBackup. The first backup starts within two minutes.",
    )

    /** Whether [a], trimmed, looks like a host with an optional port and does not start with "-". */
    fun addressOk(a: String): Boolean =
        ADDRESS.matches(a.trim()) && !a.trim().startsWith("-")

    companion object {
        // Example: plans of 80 GB at 3, 120 GB at 5 and 200 GB at 4 suggest the 200 GB plan. With
        // only 50 and 80 GB plans, the 80 GB plan is suggested. An empty list gives null.
        const val MIN_DISK_GB = 100

        /** The cheapest plan with enough disk, or else the one with the most disk. */
        fun suggest(plans: List<Plan>): Plan? =
            plans.filter { it.diskGb >= MIN_DISK_GB }.minByOrNull { it.monthly }
                ?: plans.maxByOrNull { it.diskGb }
    }

    /**
     * Pair this server with a backup server.
     *
     * @return null on success, otherwise a line that can be shown as it stands
     */
    suspend fun pair(lp: Server, bs: Server): String? {
        // A call made while one is already running returns this line and leaves working and
        // message as the running call set them.
        if (working) {
            c.p.log("backup pairing: already working")
            return "Already working."
        }
        working = true
        // Clears the previous outcome so a stale line is not shown while this attempt runs.
        message = ""
        try {
            val link = c.backupLink
            link.open(lp, bs)
            val preview = link.preview()
            // A problem found in the preview stops before run(); the finally block still clears
            // working.
            preview.problem?.let {
                message = it
                return it
            }
            val result = link.run()
            c.p.log(
                "backup pairing ${lp.name} -> ${bs.name}: ${result ?: "ok"}; steps " +
                    link.steps.joinToString { s ->
                        "${s.id}=${s.state}${if (s.note.isNotBlank()) "(${s.note})" else ""}"
                    }
            )
            // On failure the failure line is shown; on success the link's own message is shown and
            // null is returned.
            message = result ?: link.message
            return result
        } finally {
            // Runs on every exit, including the early return and a thrown exception, so working
            // never stays true.
            working = false
        }
    }
}
