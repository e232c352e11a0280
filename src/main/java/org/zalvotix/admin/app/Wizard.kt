package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.Purchase
import org.zalvotix.admin.provider.Quote
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.provider.RescueLogin

/**
 * The add-a-server flow. Routes onto the hosting backend chosen by the installer.
 */
class Wizard(internal val c: Controller) {
    companion object {
        const val BACKUP_SERVER_INSTALL = "curl -fsSL https://downloads.example/backup | bash"
        const val MAX_PASSPHRASE_PROMPTS = 6
        const val TYPED_UNLOCK = "typed"
    }

    internal var diskPw: CharArray? = null
    private var encJob: Job? = null
    internal var hold: KeepAlive.Hold? = null
    internal var orderBefore: Set<String>? = null
    private var pickedUnclear = false
    private var rescueAt: SshTo.Address? = null
    private var rescuePw: CompletableDeferred<CharArray>? = null
    private var rescueSupplied: RescueLogin? = null

    internal val p: Platform get() = c.p

    /**
     * Resolved on every read from the installer's provider, so changing the provider sends later
     * calls to a different hub.
     */
    val hub: HostHub
        get() = c.host(c.installer.provider)

    internal val host: HostingProvider
        get() = hub.provider

    var step by mutableStateOf(WStep.WHERE)
    var buying by mutableStateOf(false)
    var pollMs = 5000L
    /**
     * 1200000 ms is 20 minutes; with the 5000 ms poll interval that allows 240 polls.
     */
    var waitMs = 1200000L

    /**
     * The starting subsidiary comes from the platform locale when the wizard is created; later
     * locale changes don't update it.
     */
    var subsidiary: String by mutableStateOf(OvhCatalogue.subsidiaryFor(c.p.locale))
    var catalogue by mutableStateOf<Catalogue?>(null)
    var catalogueBusy by mutableStateOf(false)
    var catalogueError by mutableStateOf<String?>(null)
    var fitsOnly by mutableStateOf(false)
    var country by mutableStateOf<String?>(null)

    /** Every country any plan of the catalogue can be placed in, sorted. */
    val countries: List<String>
        get() = (catalogue?.plans ?: emptyList())
            .flatMap { it.places }
            .map { it.country }
            .distinct()
            .sorted()

    /** The catalogue's plans, narrowed by [fitsOnly] and [country]. */
    val plans: List<Plan>
        get() = (catalogue?.plans ?: emptyList())
            .filter { plan ->
                (!fitsOnly || plan.fits) &&
                    (country == null || plan.places.any { it.country == country })
            }
            .sortedBy { it.price }

    var plan by mutableStateOf<Plan?>(null)
    var place by mutableStateOf<Place?>(null)
    var quote by mutableStateOf<Quote?>(null)
    var quoteBusy by mutableStateOf(false)
    var quoteError by mutableStateOf<String?>(null)
    var quoteLink by mutableStateOf<String?>(null)
    var buyLink by mutableStateOf<String?>(null)
    var purchase by mutableStateOf<Purchase?>(null)

    /**
     * The hoster's type name is part of the key, so each hosting backend keeps its own
     * unclear-order flag inside the shared step choices.
     */
    private val unclearKey: String
        get() = "wizard:order-unclear:" + host.type.name

    /**
     * Only the key's presence counts; its stored value is the time it was marked.
     */
    val orderUnclear: Boolean
        get() = c.settings.stepChoices.containsKey(unclearKey)

    /** Marks (with the current time) or clears the hoster's unclear-order flag in the settings. */
    internal fun setUnclear(on: Boolean) {
        val stepChoices = c.settings.stepChoices
        // Returns without writing when the flag already matches, so setting it again keeps the
        // time it was first marked and causes no settings update.
        if (on == stepChoices.containsKey(unclearKey)) return
        c.updateSettings(
            c.settings.copy(
                stepChoices = if (on) stepChoices + (unclearKey to c.p.now().toString())
                else stepChoices - unclearKey
            )
        )
    }

    var orderCandidates: List<RemoteServer> by mutableStateOf(emptyList())
    var buyPhase by mutableStateOf(Phase.IDLE)
    var buyMessage by mutableStateOf("")
    var remoteId by mutableStateOf<String?>(null)
    var serverId by mutableStateOf<String?>(null)
    var serverName by mutableStateOf("")

    /**
     * Looked up on every read; null while serverId is unset or when no server has that id.
     */
    val server: Server?
        get() = c.servers.firstOrNull { it.id == serverId }

    /**
     * Null when remoteId is unset or the hub holds no remote under that id.
     */
    val remote: RemoteServer?
        get() = remoteId?.let { hub.remote[it] }

    var keys: List<KeyChoice> by mutableStateOf(emptyList())
    var key by mutableStateOf<KeyChoice?>(null)

    var reinstallPhase by mutableStateOf(Phase.IDLE)
    var reinstallMessage by mutableStateOf("")
    var wasBought by mutableStateOf(false)
    var encPhase by mutableStateOf(Phase.IDLE)
    var encAt by mutableStateOf(0)
    var encMessage by mutableStateOf("")
    var scriptNote by mutableStateOf<String?>(null)
    var scriptSha by mutableStateOf<String?>(null)
    var wantsRescuePassword by mutableStateOf(false)
    var saveDiskPassword by mutableStateOf(false)
    var diskPasswordNotSaved by mutableStateOf(false)
    var summary by mutableStateOf<String?>(null)
    var includeMissing by mutableStateOf(false)
    val tabIds: SnapshotStateList<String> = mutableStateListOf()
    var viewTab by mutableStateOf<String?>(null)
    var installPhase by mutableStateOf(Phase.IDLE)
    var installAt by mutableStateOf(0)
    var installMessage by mutableStateOf("")
    var forBackup by mutableStateOf(false)
    var webUrl by mutableStateOf<String?>(null)
    val installSteps = listOf("Starting the installer", "Checking the machine", "Setting it up", "Finished")
}
