package org.zalvotix.admin.hetzner

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.brand.Brand

/**
 * Makes a Hetzner API token inside the console itself.
 *
 * The flow walks the console: the owner signs in and taps a project, then the flow opens
 * Security then API tokens, opens the Generate API token dialog, fills in the name and
 * Read & Write, clicks Generate and reads the token the page shows. When a step does not take
 * after a bounded number of tries, the flow stops and offers the manual steps instead.
 *
 * State-driven: every report of the page arrives fresh, fed in through [next].
 */
class HetznerTokenFlow(
    val wantName: String,
    private val log: (String) -> Unit = {},
    private val onToken: (String) -> Unit,
) {
    enum class Phase { SIGN_IN, PROJECT, OPENING, FILLING, CREATING, DONE, MANUAL }

    var phase by mutableStateOf(Phase.SIGN_IN)
        private set
    private var statusState by mutableStateOf("Sign in to Hetzner. ${Brand.name} does the rest.")
    private fun setStatus(v: String) {
        if (v != statusState) log("hetzner link: $v")
        statusState = v
    }
    val status: String get() = statusState
    val finished: Boolean get() = phase == Phase.DONE || phase == Phase.MANUAL
    val manual: Boolean get() = phase == Phase.MANUAL

    private var opened = 0
    private var fills = 0
    private var created = false
    private var gave = false
    private var lastPage = ""

    val manualSteps = listOf(
        "Open your project, then Security, then API tokens",
        "Tap Generate API token, name it $wantName, choose Read & Write",
        "Copy the token Hetzner shows, then tap Paste the token instead",
    )

    fun next(r: HetznerReport): HzAct {
        // Once DONE or MANUAL is reached, every later report gets Stop, so no more clicks are
        // sent.
        if (finished) return HzAct.Stop
        if (r.page != lastPage) {
            lastPage = r.page
            log("hetzner link: page=${r.page}${if (r.project.isBlank()) "" else " in a project"} name=${r.nameField} readWrite=${r.readWrite} generate=${r.create}")
        }
        // A token on the page wins over everything.
        if (looksLikeToken(r.token)) return give(r.token)
        return when (r.page) {
            "login" -> { phase = Phase.SIGN_IN; setStatus("Sign in to Hetzner. ${Brand.name} does the rest."); HzAct.Wait }
            "projects" -> { phase = Phase.PROJECT; setStatus("Tap the project your servers are in."); HzAct.Wait }
            "project" -> {
                // The counter is shared with the tokens branch. Three navigations are allowed
                // here, and the tokens bound of 6 includes them. A blank project goes straight to
                // manual.
                if (r.project.isBlank() || ++opened > 3) stuck("The API tokens page did not open.")
                else {
                    phase = Phase.OPENING
                    setStatus("Opening Security, API tokens\u2026")
                    // Only letters and digits of the project id are kept, so it cannot close the
                    // quoted JavaScript string or change the path.
                    HzAct.Js("location.href='https://console.hetzner.cloud/projects/${r.project.filter { it.isLetterOrDigit() }}/security/tokens'")
                }
            }
            "tokens" -> {
                // Every tick that still shows the list retries the click, up to a bound; after
                // that the manual steps are offered.
                if (created) HzAct.ReadHtml
                else if (++opened > 6) stuck("The Generate API token button did not open.")
                else {
                    phase = Phase.OPENING
                    setStatus("Opening Generate API token\u2026")
                    HzAct.Js("__lpHz.openForm()")
                }
            }
            "dialog" -> {
                if (created) HzAct.ReadHtml
                else {
                    phase = Phase.FILLING
                    // A null readWrite means unknown and is accepted. Only an explicit false sends
                    // the form back to filling.
                    if (r.name == wantName && r.readWrite != false) {
                        if (r.create) {
                            // The name and Read & Write are set, so Generate is clicked once.
                            created = true
                            phase = Phase.CREATING
                            setStatus("Making the token\u2026")
                            HzAct.Js("__lpHz.create()")
                        } else HzAct.Wait
                    } else if (++fills > 4) {
                        stuck("The form did not take the name or Read & Write.")
                    } else {
                        setStatus("Filling in the token form\u2026")
                        // JsonPrimitive prints the name as a quoted, escaped literal, which is
                        // also a valid JavaScript string argument.
                        HzAct.Js("__lpHz.fill(${JsonPrimitive(wantName)})")
                    }
                }
            }
            else -> if (created) HzAct.ReadHtml else HzAct.Wait
        }
    }

    /** Reads the token from the page's HTML, which may arrive as a JSON-quoted string. */
    fun html(raw: String?): HzAct {
        val parsed = raw?.let {
            // A value that starts with a quote but fails to decode becomes null, and the flow
            // waits.
            if (it.startsWith("\"")) runCatching { Json.decodeFromString(JsonPrimitive.serializer(), it).content }.getOrNull() else it
        } ?: return HzAct.Wait
        return tokenFromHtml(parsed)?.let { give(it) } ?: HzAct.Wait
    }

    private fun give(token: String): HzAct {
        // Guards onToken so it runs at most once, even if both next and html find the token.
        if (gave) return HzAct.Stop
        gave = true
        phase = Phase.DONE
        setStatus("Token made. Handing it to LibreVault\u2026")
        onToken(token)
        return HzAct.Stop
    }

    private fun stuck(why: String): HzAct {
        log("hetzner link: stuck, offering paste: $why")
        phase = Phase.MANUAL
        setStatus(why)
        return HzAct.Stop
    }

    // Does nothing after DONE, so a token already handed over is not replaced by manual steps.
    fun giveUp() {
        if (!finished) {
            phase = Phase.MANUAL
            setStatus("Copy the token, then paste it.")
        }
    }

    companion object {
        const val START = "https://console.hetzner.cloud/"

        private val TOKEN = Regex("^[A-Za-z0-9]{64}$")
        /**
         * The lookarounds reject 64 characters cut from a longer run, such as a 65 character
         * string.
         */
        private val CANDIDATE = Regex("(?<![A-Za-z0-9])[A-Za-z0-9]{64}(?![A-Za-z0-9])")

        fun looksLikeToken(s: String): Boolean = TOKEN.matches(s.trim())

        /**
         * The single 64 character run of letters and digits, holding both, in the page's
         * text; null when the page has none or more than one.
         */
        fun tokenFromHtml(html: String): String? {
            if (!html.contains("token", ignoreCase = true)) return null
            // Scripts and styles are dropped, so only the page's text is searched.
            val text = html.replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), " ")
            val candidates = CANDIDATE.findAll(text).map { it.value }
                .filter { t -> t.any { it.isDigit() } && t.any { it.isLetter() } }
                .distinct().toList()
            // Repeats of one token collapse through distinct. Two different candidates give null
            // rather than a guess.
            return candidates.singleOrNull()
        }

        fun trustedHost(url: String?): Boolean {
            if (url == null || !url.startsWith("https://")) return false
            val host = url.substringAfter("://").substringBefore('/').substringBefore('?')
                .substringBefore('#').substringAfterLast('@').substringBefore(':').lowercase(Locale.ROOT)
            return listOf("hetzner.cloud", "hetzner.com").any { host == it || host.endsWith(".$it") }
        }
    }
}
