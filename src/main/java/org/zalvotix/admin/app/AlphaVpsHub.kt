package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.alphavps.AlphaVps
import org.zalvotix.admin.alphavps.AlphaVpsSession
import org.zalvotix.admin.alphavps.AlphaVpsView
import org.zalvotix.admin.alphavps.AvNeedsPerson
import org.zalvotix.admin.alphavps.SessionPage
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.AlphaVpsProvider
import org.zalvotix.admin.provider.AvHost
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer

/**
 * **AlphaVPS**: a host whose panel is driven through one in-app window, in which
 * the person signs in and answers whatever the site asks. It runs over the
 * [AlphaVpsProvider], which lists the servers through that window.
 */
class AlphaVpsHub(private val c: Controller) : HostHub, AvHost {
    override val id = ID

    override val remote: SnapshotStateMap<String, RemoteServer> = mutableStateMapOf()
    override var remoteList: List<RemoteServer> by mutableStateOf(emptyList())
    override var remoteBusy by mutableStateOf(false)
    override var remoteError: String? by mutableStateOf(null)

    /** Whether this device can open AlphaVPS's website in a window at all. */
    override val connected: Boolean
        get() = c.p.alphaVpsWindows.available

    override val provider: HostingProvider by lazy { AlphaVpsProvider(c.p, this) }
    /**
     * Holds because provider is always built as an AlphaVpsProvider.
     */
    private val av get() = provider as AlphaVpsProvider

    // --- the one window ---

    /** Serializes the hub: it owns one window and one session at a time. */
    private val lock = ReentrantLock()

    /** The window on screen. */
    var view: AlphaVpsView? by mutableStateOf(null)
        private set
    var shown by mutableStateOf(false)
        private set
    var ask by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf<String?>(null)
        private set

    /**
     * The handover state as opposed to the sign-in prompt: it has to survive
     * [use] returning.
     */
    var handoverWords by mutableStateOf<String?>(null)
        private set

    /** The one page and the session drawn from it. */
    private var sessionPage: SessionPage? = null
    private var session: AlphaVpsSession? = null

    /**
     * Whether the person signed in already. Reset on closing the window and when
     * the site asks for a person again.
     */
    @Volatile
    private var signedInFlag = false

    /** Bumped every time a new window is opened. */
    @Volatile
    private var generation = 0

    /** The session on the one window, building it on first call. */
    private fun openSession(): AlphaVpsSession {
        // A live session is reused. Only a dead or absent one opens a new window and bumps the
        // generation.
        session?.let { if (it.alive) return it }
        val v = c.p.alphaVpsWindows.open("https://alphavps.com/clients/clientarea.php")
            ?: throw HostFailure(0, "This device cannot open AlphaVPS's website inside the app.")
        val page = javaClass.getResourceAsStream("/alphavps.js")
            ?.use { it.readBytes().decodeToString() } ?: ""
        val p = SessionPage(v)
        generation++
        view = v
        session = AlphaVpsSession(p, page) { c.p.sleep(it) }
        sessionPage = p
        return session!!
    }

    override fun <T> use(what: String, show: Boolean, block: (AlphaVpsSession) -> T): T {
        // The lock is reentrant, so a block that calls use again on the same thread does not
        // deadlock.
        lock.withLock {
            busy = what
            try {
                var bounced = 0
                while (true) {
                    val s = openSession()
                    if (show) shown = true
                    if (!signedInFlag) {
                        // Signing in needs the window even when the caller asked not to show it.
                        shown = true
                        if (!s.awaitSignedIn({
                                ask = it
                                // Only a non-null prompt forces the window up; a null one leaves
                                // it as it is.
                                if (it != null) shown = true
                            }, SIGN_IN_MS)
                        ) {
                            throw HostFailure(
                                0,
                                if (s.alive) "You did not sign in to AlphaVPS in time."
                                else "The AlphaVPS window was closed.",
                            )
                        }
                        signedInFlag = true
                    }
                    // The block runs again from the top after a re-sign-in, so it must be safe to
                    // repeat.
                    try {
                        val result = block(s)
                        // On success the prompt shows the handover words if the block set any,
                        // otherwise it is cleared.
                        ask = handoverWords
                        return result
                    } catch (e: AvNeedsPerson) {
                        // Each time the site asks for the person again the block reruns, but only
                        // six times; the seventh request fails with the site's own words.
                        if (++bounced > 6) throw HostFailure(0, e.words)
                        // The site wants the person again: let them answer it in
                        // the window, then run the block once more.
                        signedInFlag = false
                        ask = e.words
                        shown = true
                        // When the page reports no prompt, the site's last words stay shown.
                        val answered = s.awaitSignedIn({ ask = it ?: e.words }, SIGN_IN_MS)
                        if (!answered) {
                            throw HostFailure(
                                0,
                                if (s.alive) "AlphaVPS did not let you through in time."
                                else "The AlphaVPS window was closed.",
                            )
                        }
                        signedInFlag = true
                    }
                }
            } finally {
                busy = null
                // A handover outlives this request; anything else hides the window.
                shown = handoverWords != null
                if (handoverWords == null) ask = null
            }
        }
    }

    /** Shows a window the preview built, with the given prompt and busy text. */
    internal fun showForPreview(v: AlphaVpsView, ask: String?, busy: String?) {
        view = v
        this.ask = ask
        this.busy = busy
        shown = true
    }

    override fun handover(words: String?) {
        handoverWords = words
        shown = words != null
        ask = words
    }

    /** Hides the window and closes it, dropping the session. */
    fun cancel() {
        shown = false
        ask = null
        handoverWords = null
        closeWindow()
    }

    /** Tears everything down, the busy text included. */
    override fun close() {
        shown = false
        ask = null
        handoverWords = null
        busy = null
        closeWindow()
    }

    /** Marks the page closed, closes the window and forgets the session and sign-in. */
    private fun closeWindow() {
        sessionPage?.closed = true
        // A failure while closing the view must not stop the session and sign-in from being
        // forgotten.
        runCatching { view?.close() }
        view = null
        session = null
        sessionPage = null
        signedInFlag = false
    }

    // --- the shared trait: the listing ---

    /** Lists the account's servers into [remoteList] and [remote]. */
    override fun loadRemote() {
        // A listing already running makes this call a no-op.
        if (remoteBusy) return
        remoteBusy = true
        remoteError = null
        c.scope.launch {
            try {
                val found = withContext(c.p.io) {
                    provider.servers()
                }
                remoteList = found
                // The map is rebuilt from scratch, so servers no longer listed drop out.
                remote.clear()
                found.forEach { remote[it.id] = it }
            } catch (blocked: HostFailure) {
                // A blank failure message falls back to the generic one.
                remoteError = blocked.message?.takeIf { it.isNotBlank() }
                    ?: "The servers could not be listed."
            } catch (e: Exception) {
                remoteError = "The servers could not be listed."
            } finally {
                remoteBusy = false
            }
        }
    }

    /** Refreshes the one server linked to [s] in [remote]. */
    override fun loadOne(s: Server) {
        // A server with no service name has nothing to refresh.
        val into = s.provider.serviceName ?: return
        av.watch(into)
        c.scope.launch {
            try {
                val found = withContext(c.p.io) {
                    provider.servers()
                }
                // The whole account is listed, but only the matching entry is replaced; if none
                // matches, the old entry stays.
                found.firstOrNull { it.id == into }?.let { remote[into] = it }
            } catch (_: Exception) {
                // A failed refresh leaves the entry as it was.
            }
        }
    }

    override fun linked(r: RemoteServer): Server? =
        c.servers.firstOrNull {
            it.provider.type == ProviderType.ALPHAVPS && it.provider.serviceName == r.id
        }
            ?: c.servers.firstOrNull { !r.ip.isNullOrBlank() && it.host == r.ip }

    override fun providerOf(r: RemoteServer): Provider {
        val id = r.id
        av.watch(id)
        return Provider(ProviderType.ALPHAVPS, "alphavps", id, AlphaVps.serviceUrl(id))
    }

    companion object {
        const val ID = "alphavps"

        /** How long the person gets to sign in or answer the site: 20 minutes. */
        const val SIGN_IN_MS: Long = 20 * 60 * 1000
    }
}
