package org.zalvotix.admin.ovh

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.SecureRandom
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.app.OvhCodes
import org.zalvotix.admin.brand.Brand

/**
 * The "Sign in with OVH" flow as a plain state machine. The caller feeds it
 * reports from the page and carries out the act it returns.
 *
 * Create is not pressed until the page shows the Validity list on Unlimited,
 * and not while the form lacks a right the app needs.
 */
class OvhSignInFlow(
    val wantName: String,
    val wantDesc: String,
    val wantRights: List<String>,
    private val onCodes: (OvhCodes.OvhKeyTriple) -> Unit,
) {
    enum class Phase { WAITING, FILLING, VALIDITY, CREATING, READING, DONE, MANUAL }

    var phase by mutableStateOf(Phase.WAITING); private set
    var status by mutableStateOf("Sign in to OVH. ${Brand.name} fills in the rest.")
        private set
    var manualWhy by mutableStateOf(""); private set
    var manualSteps by mutableStateOf(emptyList<String>())
        private set

    val finished: Boolean get() = phase == Phase.DONE
    val manual: Boolean get() = phase == Phase.MANUAL

    private var fillTries = 0
    private var validityTries = 0
    private var createdTicks = 0
    private var formWait = 0
    private var readTries = 0
    private var created = false
    private var cool = 0

    /**
     * Wraps the text as a JSON string literal, quotes and escapes included, so a name like a"b
     * becomes "a\"b" and cannot break out of the script call.
     */
    private fun q(s: String) = JsonPrimitive(s).toString()

    fun next(r: OvhReport): OvhAct {
        if (phase == Phase.DONE) return OvhAct.Stop
        // While reading, reports are ignored until keys or html ends the read.
        if (phase == Phase.READING) return OvhAct.Wait

        // The page shows the new keys; read them.
        if (r.page == "result") {
            phase = Phase.READING
            status = "Reading the keys OVH made…"
            return OvhAct.ReadKeys
        }
        if (r.page != "form") {
            if (phase == Phase.WAITING) {
                status = if (r.page == "login")
                    "Sign in to OVH. ${Brand.name} fills in the rest."
                else "Opening OVH…"
            }
            return OvhAct.Wait
        }
        if (phase == Phase.MANUAL) return OvhAct.Wait
        // After a script act, this many form reports are skipped so the page can react before it
        // is checked again; fill and validity set 1, create sets 2.
        if (cool > 0) { cool--; return OvhAct.Wait }

        if (created) {
            // Create was pressed. Wait for the keys, and give up after a while.
            phase = Phase.CREATING
            status = "Waiting for OVH to make the keys…"
            if (++createdTicks > 30) {
                return stop(
                    "OVH did not move on after Create.",
                    listOf(
                        "Look at the form for a red message.",
                        "Fix what it points at.",
                        "Tap Create.",
                    )
                )
            }
            return OvhAct.Wait
        }

        if (!r.nameField || !r.descField) {
            // The page has not shown the form yet.
            phase = Phase.WAITING
            // Never reset, so the 21st form report without both boxes gives the manual steps.
            if (++formWait > 20) {
                return stop(
                    "The form did not show the name and description boxes.",
                    listOf(
                        "Type a name in Application name.",
                        "Type a description in Application description.",
                        "Set Validity to Unlimited.",
                        "Tap Create.",
                    )
                )
            }
            return OvhAct.Wait
        }

        val named = r.name.trim() == wantName && r.desc.trim() == wantDesc
        // If the Validity list is never found, the third poll without it counts as good enough and
        // the flow goes on without it.
        val validOk = r.validity.value.trim().equals("unlimited", ignoreCase = true) ||
            (!r.validity.found && validityTries >= 3)

        if (!named) {
            phase = Phase.FILLING
            status = "Filling in the name…"
            // The fifth failed fill gives the manual steps.
            if (++fillTries > 4) {
                return stop(
                    "OVH's form would not take the name.",
                    listOf(
                        "Type $wantName in Application name.",
                        "Type $wantDesc in Application description.",
                        "Set Validity to Unlimited.",
                        "Tap Create.",
                    )
                )
            }
            cool = 1
            return OvhAct.Js(
                "__lpOvh.fill(${q(wantName)},${q(wantDesc)})"
            )
        }

        if (!validOk) {
            phase = Phase.VALIDITY
            status = "Setting the key to never expire…"
            if (++validityTries > 10) {
                return stop(
                    "OVH's Validity list would not switch to Unlimited.",
                    listOf(
                        "Tap the Validity list.",
                        "Choose Unlimited.",
                        "Tap Create.",
                    )
                )
            }
            cool = 1
            return when {
                r.validity.unlimited -> OvhAct.Js("__lpOvh.pickUnlimited()")
                // The list is closed. Open it and look again on the next poll.
                r.validity.found && !r.validity.open ->
                    OvhAct.Js("__lpOvh.openValidity()")
                else -> { cool = 0; OvhAct.Wait }
            }
        }

        // Refuse to create keys when the form does not list a right the app needs.
        val missing = rightsMissing(r.rights)
        if (missing.isNotEmpty()) {
            return stop(
                "OVH's form does not list the access ${Brand.name} needs (${missing.first()}).",
                listOf(
                    "Go back and tap Copy-paste instead; it opens the form with the access filled in.",
                )
            )
        }

        // No limit here: without a Create button the flow waits for as long as reports come.
        if (!r.create) {
            status = "Waiting for the Create button…"
            return OvhAct.Wait
        }
        // From here on, form reports only count ticks. The 31st form report after Create gives the
        // manual steps.
        created = true
        createdTicks = 0
        phase = Phase.CREATING
        status = "Creating the keys…"
        cool = 2
        return OvhAct.Js("__lpOvh.create()")
    }

    /**
     * The keys as read from the page. If they are not complete, the page's
     * HTML is asked for once; after that the user gets the manual steps.
     */
    fun keys(raw: String?): OvhAct {
        val t = try {
            // A null read parses as an empty object, which yields no codes. Non-object JSON throws
            // and is caught as all-null.
            val o = Json.parseToJsonElement(raw ?: "{}") as JsonObject
            fun s(k: String): String =
                (o[k] as? JsonPrimitive)?.content ?: ""
            OvhCodes.OvhKeyTriple(
                s("ak").takeIf(OvhCodes::keyOk)?.let(OvhCodes::clean),
                s("secret").takeIf(OvhCodes::secretOk)
                    ?.let(OvhCodes::clean),
                s("ck").takeIf(OvhCodes::consumerOk)
                    ?.let(OvhCodes::clean),
            )
        } catch (e: Exception) { OvhCodes.OvhKeyTriple(null, null, null) }

        finish(t)?.let { return it }
        // The first incomplete read asks for the HTML once; a second call gives up.
        if (readTries++ < 1) return OvhAct.ReadHtml
        return stop(
            "The keys are made, but they could not be read from the page.",
            listOf(
                "Tap Close.",
                "Tap Copy-paste instead and copy the three codes from OVH's page.",
            )
        )
    }

    /**
     * The page's HTML, which may come wrapped as a JSON string. The keys are
     * parsed out of it.
     */
    fun html(raw: String?): OvhAct {
        // A JSON string is unwrapped to its content. Other JSON falls back to the raw text, and
        // unparsable or null input becomes the raw text or "".
        val text = try { Json.parseToJsonElement(raw.orEmpty()).let {
            (it as? JsonPrimitive)?.content ?: raw
        } ?: "" } catch (e: Exception) { raw.orEmpty() }
        return finish(OvhPageParser.keysFromHtml(text)) ?: stop(
            "The keys are made, but they could not be read from the page.",
            listOf(
                "Tap Close.",
                "Tap Copy-paste instead and copy the three codes from OVH's page.",
            )
        )
    }

    private fun finish(t: OvhCodes.OvhKeyTriple): OvhAct? {
        if (!t.complete) return null
        phase = Phase.DONE
        status = "Keys made. Checking them with OVH…"
        onCodes(t)
        return OvhAct.Stop
    }

    /**
     * The rights the app needs, minus the ones the form listed. Compared with
     * whitespace collapsed and case ignored. An empty list from the form means
     * nothing is reported missing.
     */
    fun rightsMissing(shown: List<String>): List<String> {
        if (shown.isEmpty()) return emptyList()
        // For example, " get  /me " becomes "GET /ME".
        val have = shown.map { it.trim().replace(Regex("\\s+"), " ").uppercase(Locale.ROOT) }.toSet()
        return wantRights.filter {
            it.trim().replace(Regex("\\s+"), " ").uppercase(Locale.ROOT) !in have
        }
    }

    /**
     * Returns Wait, not Stop: the page stays open for the user, and the MANUAL phase makes later
     * form reports wait.
     */
    private fun stop(why: String, steps: List<String>): OvhAct {
        phase = Phase.MANUAL
        manualWhy = why
        manualSteps = steps
        status = why
        return OvhAct.Wait
    }

    companion object {
        /** A short random name for the key, from letters and digits that are
         *  hard to mistake for one another. */
        fun nameFor(device: String, nowMs: Long, offsetMs: Long): String {
            val chars = "abcdefghijkmnpqrstuvwxyz23456789"
            val rnd = java.security.SecureRandom()
            val tag = CharArray(8) { chars[rnd.nextInt(chars.length)] }.concatToString()
            return tag
        }

        fun descriptionFor(device: String): String =
            "API access"

        /**
         * The rights the app needs, asked of the form as "VERB path", in
         * random order.
         */
        fun rightsAsked(): List<String> = buildList {
            add("GET /me")
            // distinct drops a second GET /me if the rules also list it.
            addAll(OvhRights.rules.map { "${it.method} ${it.path}" })
        }.distinct().shuffled(SecureRandom())

        /** Whether the URL is https on one of OVH's domains or a subdomain of one. */
        fun trustedHost(url: String?): Boolean {
            val host = url?.takeIf { it.startsWith("https://") }
                ?.substringAfter("://")
                ?.substringBefore('/')
                ?.substringBefore('?')
                ?.substringBefore('#')
                ?.substringAfterLast('@')
                ?.substringBefore(':')
                ?.lowercase(Locale.ROOT)
                ?: return false
            return listOf("ovh.com", "ovhcloud.com", "ovh.net", "ovh.co.uk")
                .any { host == it || host.endsWith(".$it") }
        }
    }
}
