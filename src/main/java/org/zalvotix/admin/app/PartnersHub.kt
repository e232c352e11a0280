package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.PartnerApps
import org.zalvotix.admin.platform.PartnerViewer

/**
 * The partner-app hub's working state: which partner app is being installed
 * and the last outcome, so every screen reads the same install rather than
 * keeping its own copy.
 */
class PartnersHub(private val c: Controller) {

    var busy by mutableStateOf<String?>(null)   // partner app id mid-install

    /** Live install progress, 0..1 (Installer.install's onProgress). */
    var progress by mutableStateOf(0f)

    /** The partner app id whose install is being waited on; [poll] checks for it. */
    var waiting by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)

    /** The partner app id the current [error] is about. */
    var errorApp by mutableStateOf<String?>(null)

    /** Bumped by each [poll] so installed-state reads come back fresh. */
    private var rev by mutableStateOf(0)

    /** Partner apps are only offered where the installer is available. */
    val available: Boolean get() = c.p.installer.available
    /**
     * Whether the package is installed now. The installer query is not Compose state, so the reads
     * of rev and resumed below are what make callers recompose after a poll or a resume.
     */
    fun installed(app: PartnerApp): Boolean {
        // read so the state is tracked by whoever calls this
        rev
        c.resumed
        return c.p.installer.installed(app.pkg)
    }

    /** Not-yet-installed partner apps, for pending signals and the install prompt. */
    fun missing(): List<PartnerApp> =
        if (!available) emptyList() else offered().filter { !installed(it) }

    /**
     * Who the hub is shown to: the owner unless every paired box has this
     * person as a member; then a member, flagged when every box keeps its
     * apps private.
     */
    fun viewer(): PartnerViewer {
        // Servers with no paired box are skipped. With none paired, the person is treated as the
        // owner.
        val paired = c.servers.mapNotNull { it.paired }
        if (paired.isEmpty()) return PartnerViewer.OWNER
        // One box where this person is not a member is enough to show the owner view.
        return if (paired.any { !it.isMember }) PartnerViewer.OWNER
        else PartnerViewer(false, paired.all { it.appsPrivate == true })
    }

    /** What the hub offers this person, with the pulled partner list alongside. */
    fun offered(): List<PartnerApp> = PartnerApps.forPerson(viewer(), c.partnerList)

    /**
     * Install one partner app. A failure lands in [error]; otherwise [waiting]
     * holds the app until [poll] sees the package appear.
     */
    fun install(app: PartnerApp) {
        // Only one install runs at a time. A second request while busy is dropped without an
        // error.
        if (busy != null) return
        // An app without an APK URL or certificate is refused before anything is launched or busy
        // is set.
        if (app.apkUrl.isBlank() || app.cert.isBlank()) {
            error = "${app.title} is not offered by this app."
            errorApp = app.id
            return
        }
        // Set before launching, so a quick repeat call hits the busy check above.
        busy = app.id
        progress = 0f
        error = null
        errorApp = null
        c.scope.launch {
            val failed = withContext(c.p.io) {
                c.p.installer.install(app) { progress = it.toFloat() }
            }
            busy = null
            if (failed != null) {
                error = failed
                errorApp = app.id
            } else {
                // A null result only means the installer ran; poll waits for the package to show
                // up.
                waiting = app.id
            }
        }
    }

    /**
     * Resume poll: if someone was waiting on an install and the package now
     * exists, the hub hands back the app (then forgets the wait).
     */
    fun poll(): PartnerApp? {
        val id = waiting ?: return null
        // Looks in both the built-in and pulled lists. If the id is in neither, the wait is
        // dropped.
        val app = (PartnerApps.all + c.partnerList).firstOrNull { it.id == id }
            ?: return null.also { waiting = null }
        // Bumped before the check, so installed() readers re-query even when the app is still
        // missing.
        rev++   // installed-state re-reads this resume
        if (!c.p.installer.installed(app.pkg)) return null
        waiting = null
        return app
    }
}
