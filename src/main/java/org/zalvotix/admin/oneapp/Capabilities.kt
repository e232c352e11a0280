package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.model.PhoneApp
import org.zalvotix.admin.model.ServerTheme
import org.zalvotix.admin.vpn.DnsScope
import org.zalvotix.admin.vpn.PublicAddresses

/**
 * What this app may do on the currently-open server, as the server reports it in its
 * capabilities object.
 */
class Capabilities(
    val role: String,
    val person: String,
    val personName: String?,
    val serverId: String,
    val serverName: String,
    val serverVersion: String?,
    /**
     * Whether the SERVER says an update exists - read from `capabilities.server.updateAvailable`.
     * Null means the server said nothing usable.
     */
    val updateAvailable: Boolean?,
    val sections: List<Section>,
    val panel: String?,
    val addresses: List<Pair<String, String>>,
    val deviceId: String?,
    val deviceLabel: String?,
    /** The installable companion apps this server hands out. */
    val phoneApps: List<PhoneApp> = emptyList(),
    /** How the server is themed. Null when it sent none or an invalid one. */
    val theme: ServerTheme? = null,
    /** The SSH grant the server reports - see [SshGrant]. */
    val ssh: SshGrant? = null,
    /** The server's `seamlessDomain` flag; false when absent. */
    val seamlessDomain: Boolean = false,
    /** Host names the server lists for its panel: at most 16, each a plain DNS name. */
    val panelHosts: List<String> = emptyList(),
    /** Whether the server serves the app API on its hostname; false when absent. */
    val appApiOnHostname: Boolean = false,
    /** The machine the server runs on, or null if the server did not report it. */
    val machine: Machine? = null,
    /**
     * The server's self-reported public addresses. Null when it sent none or a version this app
     * does not understand.
     */
    val publicAddresses: PublicAddresses? = null,
    /** The DNS scope the server reports. Null when it sent none or a version this app does not understand. */
    val dnsScope: DnsScope? = null,
    /** Whether the server's apps are private, or null if the server does not say. */
    val appsPrivate: Boolean? = null,
    /**
     * The server says the signed-in person has no password yet (`person.needsPassword`).
     * False when a password exists or the flag is absent.
     */
    val needsPassword: Boolean = false,
    /** Former ids of this server: at most 8, distinct, each a plain id. */
    val formerIds: List<String> = emptyList(),
    val keyring: KeyringState? = null,
    val backup: BackupState? = null,
    /** The server's `vaultAsks` count, kept within 0..999. */
    val vaultAsks: Int = 0,
    /**
     * The last reason the server gave for refusing SSH, as `code` to message.
     *
     * `code` is pinned to a lowercase slug, because it arrives through a hand-written parser and must
     * be constrained here. Null means it was not supplied or was malformed.
     */
    val sshRefused: Pair<String, String>? = null,
) {
    /**
     * Relies on parse having limited role to "admin" or "member".
     */
    fun isAdmin() = role == "admin"
    /**
     * Sections are not deduplicated by id, so has() is true if any entry matches.
     */
    fun has(id: String) = sections.any { it.id == id }
    /**
     * With duplicate ids the first section in server order is returned.
     */
    fun section(id: String): Section? = sections.firstOrNull { it.id == id }

    companion object {
        /**
         * Parse the `capabilities` object. Null when the server object, its id or a known role is
         * missing; anything else the server did not return is dropped.
         */
        fun parse(o: JsonObject): Capabilities? {
            // Any primitive yields its text, so a number or boolean id becomes a string. JsonNull,
            // objects and arrays give null.
            fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.contentOrNull

            // The server object is mandatory. Without it nothing is parsed.
            val server = o["server"] as? JsonObject ?: return null
            // The person object is optional. Without it the username is "" and needsPassword is
            // false.
            val person = o["person"] as? JsonObject
            // Entries without a string-like id are skipped. The title defaults to the id and the
            // kind to "native". The raw object is kept for later lookups.
            val sections = (o["sections"] as? JsonArray).orEmpty().mapNotNull { el ->
                val s = el as? JsonObject ?: return@mapNotNull null
                val id = s["id"].str() ?: return@mapNotNull null
                Section(id, s["title"].str() ?: id, s["kind"].str() ?: "native", s)
            }
            // Any role other than exactly "admin" or "member", including a missing one, rejects
            // the whole object rather than falling back to a lesser role.
            val role = o["role"].str().orEmpty().takeIf { it == "admin" || it == "member" } ?: return null
            // A missing server id returns null from inside this argument list. A vaultAsks number
            // too large for an Int reads as 0, not 999. A top-level keyring is preferred over the
            // server's, even when the top-level one is not an object.
            return Capabilities(
                role = role,
                person = person?.get("username").str().orEmpty(),
                personName = person?.get("name").str(),
                serverId = server["id"].str() ?: return null,
                serverName = server["name"].str().orEmpty(),
                serverVersion = server["version"].str(),
                updateAvailable = (server["updateAvailable"] as? JsonPrimitive)?.booleanOrNull,
                sections = sections,
                panel = (o["panel"] as? JsonObject)?.get("url").str(),
                addresses = (o["addresses"] as? JsonArray).orEmpty().mapNotNull { el ->
                    val a = el as? JsonObject ?: return@mapNotNull null
                    (a["kind"].str().orEmpty()) to (a["url"].str() ?: return@mapNotNull null)
                },
                deviceId = (o["device"] as? JsonObject)?.get("id").str(),
                deviceLabel = (o["device"] as? JsonObject)?.get("label").str(),
                phoneApps = ((o["phoneApps"] as? JsonArray).orEmpty().take(50)).mapNotNull { el ->
                    val a = el as? JsonObject ?: return@mapNotNull null
                    // Only the character set and a length of 3 to 120 are checked here. The dot
                    // structure of the package name is not checked.
                    val pkg = a["package"].str()?.takeIf { it.matches(Regex("[a-zA-Z0-9_.]{3,120}")) } ?: return@mapNotNull null
                    // The app id is the key for the distinctBy below, so for a repeated id the
                    // first valid entry wins. The take(50) above runs before this filter, so
                    // invalid entries still use up places among the 50.
                    val app = a["app"].str()?.takeIf { it.matches(Regex("[a-z0-9_.-]{1,64}")) } ?: return@mapNotNull null
                    // Control characters are stripped; an empty name falls back to the app id.
                    val name = (a["name"].str().orEmpty()).filter { it >= ' ' }.trim().take(60).ifEmpty { app }
                    // An installUrl that is not https, is longer than 300 characters after
                    // trimming, or contains whitespace becomes null. The app itself is still kept.
                    PhoneApp(
                        app = app,
                        pkg = pkg,
                        name = name,
                        installUrl = a["installUrl"].str()?.trim()
                            ?.takeIf { it.startsWith("https://") && it.length <= 300 && it.none { c -> c.isWhitespace() } },
                    )
                }.distinctBy { it.app },
                theme = (server["theme"] as? JsonObject)?.let { t ->
                    // Colours must be #rrggbb; anything else is dropped.
                    val hex = Regex("#[0-9a-fA-F]{6}")
                    // An invalid theme id drops the whole theme, even when its colours are valid.
                    // Each colour on its own is dropped only individually.
                    t["id"].str()?.takeIf { it.matches(Regex("[a-zA-Z0-9][a-zA-Z0-9_-]{0,63}")) }?.let { id ->
                        ServerTheme(
                            id = id,
                            accent = t["accent"].str()?.takeIf { c -> c.matches(hex) },
                            background = t["background"].str()?.takeIf { c -> c.matches(hex) },
                        )
                    }
                },
                ssh = SshGrant.parse(o["ssh"] as? JsonObject),
                seamlessDomain = (o["seamlessDomain"] as? JsonPrimitive)?.booleanOrNull == true,
                panelHosts = (o["panelHosts"] as? JsonArray).orEmpty().mapNotNull { el ->
                    el.str()?.takeIf { it.matches(Regex("[A-Za-z0-9.-]{1,253}")) }
                }.take(16),
                appApiOnHostname = (o["appApiOnHostname"] as? JsonPrimitive)?.booleanOrNull == true,
                machine = Machine.parse(o["machine"] as? JsonObject),
                publicAddresses = parsePublic(o["publicAddresses"] as? JsonObject),
                dnsScope = parseScope(o["dnsScope"] as? JsonObject),
                appsPrivate = (o["appsPrivate"] as? JsonPrimitive)?.booleanOrNull,
                needsPassword = (person?.get("needsPassword") as? JsonPrimitive)?.booleanOrNull == true,
                formerIds = formerIdsOf(o, server),
                keyring = KeyringState.parse((o["keyring"] ?: server["keyring"]) as? JsonObject),
                backup = BackupState.parse(o["backup"] as? JsonObject),
                vaultAsks = (o["vaultAsks"] as? JsonPrimitive)?.intOrNull?.coerceIn(0, 999) ?: 0,
                sshRefused = // a code that is not a plain slug is DROPPED rather than displayed
                    (o["sshRefused"] as? JsonObject)?.let { r ->
                        r["code"].str()?.takeIf { it.matches(Regex("[a-z_]{1,40}")) }?.let { code ->
                            code to (r["error"].str().orEmpty()
                                .filter { it >= ' ' }.take(300))
                        }
                    },
            )
        }

        /**
         * Former ids from the top level, or else from the server object: at most 8, each a plain id,
         * without duplicates.
         */
        fun formerIdsOf(o: JsonObject, srv: JsonObject?): List<String> =
            (o["formerIds"] ?: srv?.get("formerIds"))
                .strings(8) { it.matches(Regex("[0-9A-Za-z_-]{8,64}")) }
                .distinct()

        // A FILTER, not a ladder: a single odd entry is dropped rather than the whole list.
        private fun JsonElement?.strings(max: Int, ok: (String) -> Boolean): List<String> =
            (this as? JsonArray).orEmpty().mapNotNull { el ->
                (el as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(ok)
            }.take(max)

        /**
         * This is a character-set and length check (2 to 45) only. The text is not parsed as an
         * address.
         */
        private val ADDR = Regex("[0-9a-fA-F:.]{2,45}")
        /**
         * Host-name shape: letters, digits, dots and hyphens, 1 to 253 characters. Labels are not
         * checked.
         */
        private val NAME = Regex("[A-Za-z0-9.-]{1,253}")

        /**
         * `null` when the server sent nothing or a version other than 1, and the reported addresses
         * otherwise. Every field is narrowed before it is stored.
         */
        internal fun parsePublic(o: JsonObject?): PublicAddresses? {
            // A missing object and an unknown version both give null, so callers cannot tell them
            // apart.
            if (o == null) return null
            // Only version 1 is understood.
            if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
            // Each list is capped after filtering and trimming, so rejected entries do not take
            // places. tunnelV6 and vpnAddress are matched untrimmed.
            return PublicAddresses(
                v4 = o["v4"].strings(8) { ADDR.matches(it) },
                v6 = o["v6"].strings(8) { ADDR.matches(it) },
                tunnelV6 = (o["tunnelV6"] as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { it != "null" && ADDR.matches(it) },
                vpnAddress = (o["vpnAddress"] as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { it != "null" && ADDR.matches(it) },
                domains = o["domains"].strings(16) { NAME.matches(it) },
            )
        }

        /** `null` when the server sent nothing or a version other than 1. */
        internal fun parseScope(o: JsonObject?): DnsScope? {
            // Same version rule as parsePublic: only v = 1 is read.
            if (o == null) return null
            // Only version 1 is understood.
            if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
            return DnsScope(
                // Narrowed to an address.
                resolver = (o["resolver"] as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { it != "null" && ADDR.matches(it) },
                suffixes = o["suffixes"].strings(16) { NAME.matches(it) },
                names = o["names"].strings(32) { NAME.matches(it) },
            )
        }
    }
}
