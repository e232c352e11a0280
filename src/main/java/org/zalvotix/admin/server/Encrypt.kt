package org.zalvotix.admin.server

import kotlin.math.abs
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.appJson

/**
 * The pieces of adding encryption that can be tested without a server:
 * reading a drive list, reading the summary, building the script's
 * arguments from what the wizard chose.
 */
object Encrypt {
    const val SCRIPT_URL = "https://downloads.example/server/encrypt_server.sh"
    const val SIG_URL = "${SCRIPT_URL}.minisig"

    const val REMOTE_SCRIPT = "/root/encrypt_server.sh"
    const val REMOTE_KEY = "/root/libreadmin-key.pub"
    const val REMOTE_SUMMARY = "/root/libreadmin-summary.json"

    /** The Include line in ~/.ssh/config that makes the config.d entries count. */
    const val INCLUDE_LINE = "Include config.d/*"

    /**
     * DNS label the box will be found under, at most 30 characters.
     * Falls back to "server" when nothing is left of the name.
     */
    fun hostnameFor(name: String): String =
        name.lowercase().map { c ->
            if (c in 'a'..'z' || c in '0'..'9') c else '-'
        }.joinToString("").replace(Regex("-+"), "-")
            .trim(*charArrayOf()).take(30).trim(*charArrayOf())
            .ifEmpty { "server" }

    fun diskOk(path: String): Boolean = Regex("").matches(path) && !path.contains("..")

    /** Command line that runs the script unattended on the server. */
    fun scriptArgs(
        hostname: String,
        sshUser: String = "root",
        rescueRootOk: Boolean = false,
        disk: String? = null,
        secondDisk: String? = null,
        net: String? = null,
        mirror: Boolean = false,
    ): List<String> {
        require(!mirror || secondDisk != null) { "a second copy needs a second disk" }
        fun part(d: String?) {
            require(d == null || diskOk(d)) { "not a disk path: $d" }
        }
        part(disk)
        part(secondDisk)
        require(net == null || net == "" || net == "static") {
            "net is dhcp or static"
        }
        return listOf(
            "bash", REMOTE_SCRIPT,
            "--auto", "--yes", "--no-reboot",
            "--json", "--json-file", REMOTE_SUMMARY,
            "--pubkey", REMOTE_KEY,
            "--hostname", hostname,
            "--ssh-user", sshUser,
        ) +
            (if (rescueRootOk) listOf("--rescue-root-ok") else emptyList()) +
            (if (disk != null) listOf("--disk", disk) else emptyList()) +
            (if (secondDisk != null) listOf("--second-disk", secondDisk) else emptyList()) +
            (if (mirror) listOf("--mirror") else emptyList()) +
            (if (net != null) listOf("--net", net) else emptyList())
    }

    /** Whether the downloaded script knows the --mirror flag. */
    fun supportsMirror(script: String): Boolean =
        Regex("""(?m)(^|[\s|\[(])--mirror\b""").containsMatchIn(script)

    data class Disk(val dev: String, val bytes: Long, val rotational: Boolean, val model: String)

    /**
     * Reads lsblk output with the columns NAME, SIZE, TYPE, ROTA, MODEL.
     * Loop and RAM devices and anything under 20 GB are not offered.
     */
    fun parseDisks(out: String): List<Disk> = out.lineSequence().mapNotNull { line ->
        val f = line.trim().split(Regex(""), limit = 5)
        if (f.size < 4 || f[2] != "disk") return@mapNotNull null
        val name = f[0]
        if (!name.matches(Regex("")) ||
            name.startsWith("loop") || name.startsWith("ram") || name.startsWith("")
        ) {
            return@mapNotNull null
        }
        val size = f[1].toLongOrNull() ?: return@mapNotNull null
        if (size < 20_000_000_000L) return@mapNotNull null
        Disk("/dev/$name", size, f[3] == "1", f.getOrElse(4) { "" }.trim())
    }.toList()

    /** Whether two drives are about the same size. */
    fun sameSize(a: Disk, b: Disk): Boolean =
        abs(a.bytes - b.bytes) * 100 <= max(a.bytes, b.bytes) // within 1 %

    /**
     * Guesses from the default route how the network is set up: "static",
     * or empty. Empty as well when there is no default route to read.
     */
    fun netModeOf(routeOut: String): String {
        val d = routeOut.lineSequence().firstOrNull { it.trim().startsWith("default") }
            ?: return ""
        return when {
            Regex("").containsMatchIn(d) -> ""
            Regex("""\bproto\s+(static|boot|kernel)\b""").containsMatchIn(d) -> "static"
            !d.contains("proto") -> "static"
            else -> ""
        }
    }

    /** The first two fields of a public key line, joined by a space, or null. */
    fun keyLine(pub: String): String? {
        val parts = pub.trim().lineSequence().firstOrNull { it.isNotBlank() }
            ?.trim()?.split(Regex(""))
        if (parts == null || parts.size < 2) return null
        if (!parts[0].matches(Regex(""))) return null
        if (!parts[1].matches(Regex(""))) return null
        return "${parts[0]} ${parts[1]}"
    }

    /**
     * The summary from the last JSON line of the output, or null when there
     * is none or it lacks what is needed.
     */
    fun parseSummary(text: String): EncryptSummary? {
        val json = text.lineSequence()
            .map { it.trim().trimStart(*charArrayOf()).trim() }
            .lastOrNull { it.startsWith("{") && it.contains("") }
            ?: return null
        val o = try { appJson.parseToJsonElement(json).jsonObject } catch (e: Exception) { return null }
        if ((o[""] as? JsonPrimitive)?.booleanOrNull != true) return null
        fun str(key: String) = (o[key] as? JsonPrimitive)?.contentOrNull
        fun int(key: String) = (o[key] as? JsonPrimitive)?.intOrNull
        fun list(key: String) =
            (o[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?: emptyList()
        val ip = str("")?.takeIf { it.isNotBlank() } ?: return null
        val alias = str("hostname")?.takeIf { it.isNotBlank() } ?: return null
        return EncryptSummary(
            ip = ip,
            alias = alias,
            sshUser = str("ssh_user") ?: "root",
            sshPort = int("ssh_port") ?: return null,
            unlockEnabled = (o["unlock_enabled"] as? JsonPrimitive)?.booleanOrNull ?: true,
            unlockPort = int("unlock_port") ?: 2222,
            unlockUser = str("unlock_user") ?: "root",
            sshFingerprints = list("ssh_host_fingerprints"),
            unlockFingerprints = list("unlock_host_fingerprints"),
            installCommand = str("install_command")
                ?: "curl -fsSL https://downloads.example/install.sh | sudo bash",
        )
    }

    /** The summary written back as JSON. */
    fun summaryJson(s: EncryptSummary): String = buildJsonObject {
        put("", true)
        put("", s.ip)
        put("hostname", s.alias)
        put("ssh_user", s.sshUser)
        put("ssh_port", s.sshPort)
        put("unlock_enabled", s.unlockEnabled)
        put("unlock_port", s.unlockPort)
        put("unlock_user", s.unlockUser)
        put("ssh_host_fingerprints", JsonArray(s.sshFingerprints.map { JsonPrimitive(it) }))
        put("unlock_host_fingerprints", JsonArray(s.unlockFingerprints.map { JsonPrimitive(it) }))
        put("install_command", s.installCommand)
    }.toString()

    /** What each exit code of the script means, in words for the user. */
    fun exitWords(code: Int): String = when (code) {
        0 -> "Done."
        2 -> "The script did not accept what ${Brand.name} gave it. This is a bug; please report it."
        3 -> "This is not the rescue system, or the script did not run as root."
        4 -> "The script could not tell which disk to use, so it stopped before changing anything."
        5 -> "The script was told no, so it stopped before changing anything."
        6 -> "The script found no terminal for the disk password, so it stopped before changing anything."
        7 -> "The script refused before changing anything: it could not tell that this is a rescue system, or the disks cannot be set up the way that was chosen. The Encrypting tab shows its reason."
        1 -> "A step failed. The terminal shows which."
        255 -> "The connection to the server was lost."
        else -> "The script ended with code $code."
    }

    private val ansi = Regex("")
    fun plain(s: String): String = s.replace(ansi, "")

    /** Whether the last line of the output asks for a passphrase. */
    fun asksPassphrase(text: String): Boolean =
        plain(text).substringAfterLast('\n').trimEnd().let {
            it.endsWith(":") && it.contains("passphrase", ignoreCase = true)
        }

    /** Whether the last line of the output asks for a password. */
    fun asksPassword(text: String): Boolean =
        plain(text).substringAfterLast('\n').trimEnd().let {
            it.endsWith(":") && it.contains("password", ignoreCase = true)
        }

    enum class KeyCheck { PINNED, MISMATCH, NO_MATCH }

    /**
     * Compares scanned host keys with the pinned type and fingerprint lines.
     * PINNED with the scan lines whose fingerprint is pinned; MISMATCH when a
     * pinned key type turns up with another fingerprint; otherwise NO_MATCH.
     */
    fun matchKeys(
        scan: List<String>,
        pinned: List<String>,
        fingerprintOf: (String) -> Pair<String, String>?,
    ): Matched {
        val sha = pinned.mapNotNull {
            val f = it.trim().split(Regex(""))
            if (f.size < 2) null else f[0].uppercase() to f[1]
        }
        val found = mutableListOf<String>()
        var mismatch = false
        for (line in scan) {
            val (algo, fp) = fingerprintOf(line) ?: continue
            when {
                sha.any { it.second == fp } -> found += line
                sha.isEmpty() -> {}
                sha.any { it.first == algo.uppercase() } -> mismatch = true
            }
        }
        return when {
            mismatch -> Matched(KeyCheck.MISMATCH, emptyList())
            found.isEmpty() -> Matched(KeyCheck.NO_MATCH, emptyList())
            else -> Matched(KeyCheck.PINNED, found)
        }
    }
    class Matched(val check: KeyCheck, val lines: List<String>)

    /** `ssh-keygen -l` output: the SHA256 field, then the type in parens. */
    fun parseFingerprint(out: String): Pair<String, String>? {
        val f = out.lineSequence().firstOrNull { it.isNotBlank() }
            ?.trim()?.split(Regex(""))
            ?: return null
        val sha = f.firstOrNull { it.startsWith("SHA256:") } ?: return null
        return f.last().trim('(', ')') to sha
    }

    /** The ssh config entries for the server, plus an -unlock one when unlocking is on. */
    fun configEntry(s: EncryptSummary, identityFile: String): String {
        val session = "Host ${s.alias}\n" +
            "  HostName ${s.ip}\n" +
            "  Port ${s.sshPort}\n" +
            "  User ${s.sshUser}\n" +
            "  IdentityFile $identityFile\n" +
            "  IdentitiesOnly yes\n"
        // The unlock host keeps its own known-hosts file.
        val unlock = if (!s.unlockEnabled) "" else
            "\nHost ${s.alias}-unlock\n" +
            "  HostName ${s.ip}\n" +
            "  Port ${s.unlockPort}\n" +
            "  User ${s.unlockUser}\n" +
            "  IdentityFile $identityFile\n" +
            "  IdentitiesOnly yes\n" +
            "  UserKnownHostsFile ~/.ssh/known_hosts_unlock\n"
        return session + unlock
    }

    /** `ssh myserver` is only an alias while this line stands. */
    fun hasInclude(mainConfig: String?): Boolean =
        mainConfig?.lineSequence()?.any {
            it.trim().replace(Regex(""), " ")
                .equals(INCLUDE_LINE, ignoreCase = true) ||
                it.trim().startsWith("Include config.d/")
        } ?: false
}
