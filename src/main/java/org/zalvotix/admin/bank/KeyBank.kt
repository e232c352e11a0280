package org.zalvotix.admin.bank

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.VpnPeer
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.server.AuthorizedKeys

/**
 * Reads what a server holds in its login keys, sshd settings and VPN peers,
 * and compares it with the key register.
 */
object KeyBank {

    /**
     * One read-only script that prints labelled sections: the login's keys,
     * root's keys, the sshd login settings and the WireGuard handshakes.
     */
    val SCAN = """
echo '== ak'; cat "${'$'}HOME/.ssh/authorized_keys" 2>/dev/null
if [ "${'$'}(id -u)" != 0 ]; then echo '== root'; sudo -n cat /root/.ssh/authorized_keys 2>/dev/null; fi
echo '== sshd'; { sshd -T 2>/dev/null || sudo -n sshd -T 2>/dev/null; } | grep -Ei '^(permitrootlogin|passwordauthentication) '
echo '== wg'; { wg show all dump 2>/dev/null || sudo -n wg show all dump 2>/dev/null; } | awk 'NF==9{print ${'$'}2, ${'$'}6}'
echo '== end'
true
"""

    /**
     * Removes repeated key lines from the login's and root's authorized_keys,
     * keeping a backup copy first. Comments and blank lines are left alone.
     */
    val DEDUPE = """
S=''; [ "${'$'}(id -u)" = 0 ] || S='sudo -n'
fix() { ${'$'}S sh -c 'f="${'$'}1"; [ -f "${'$'}f" ] || exit 0
  awk '"'"'/^[ ${'\t'}]*(#|${'$'})/ {next} seen[${'$'}0]++ {d=1} END {exit d ? 0 : 1}'"'"' "${'$'}f" || exit 0
  cp -p "${'$'}f" "${'$'}f.libreadmin-bak" || exit 1
  awk '"'"'/^[ ${'\t'}]*(#|${'$'})/ {print; next} !seen[${'$'}0]++'"'"' "${'$'}f" > "${'$'}f.lpnew" && cat "${'$'}f.lpnew" > "${'$'}f" && rm -f "${'$'}f.lpnew" && echo "lp-deduped ${'$'}f"' sh "${'$'}1"; }
fix "${'$'}HOME/.ssh/authorized_keys"
[ "${'$'}(id -u)" = 0 ] || fix /root/.ssh/authorized_keys
echo LIBREADMIN_OK
"""

    /** Splits the [SCAN] output into its labelled sections and reads keys,
     * sshd settings and handshakes from them. A missing section counts as empty. */
    fun parseScan(out: String, login: String, crypto: Crypto, now: Long): Pair<ServerKeyFacts, List<PubKey>> {
        val sections = mutableMapOf<String, MutableList<String>>()
        var tag = ""
        for (line in out.lines()) {
            if (line.startsWith("== ")) {
                tag = line.removePrefix("== ").trim()
                continue
            }
            sections.getOrPut(tag) { mutableListOf() }.add(line)
        }
        require(sections.containsKey("end") || sections.containsKey("")) { "not a scan" }

        val found = mutableListOf<PubKey>()
        val keys = linkedMapOf<String, List<String>>()
        val entries = mutableListOf<KeyEntry>()
        // Repeated key lines across the files read.
        var repeats = 0

        fun read(tag: String, lines: List<String>?) {
            val rawLines = lines.orEmpty()
            repeats += KeyBank.repeats(rawLines)
            val read = AuthorizedKeys.lines(rawLines.joinToString("\n"))
                .mapNotNull { KeyFacts.parsePub(it, crypto) }
            if (read.isNotEmpty() || tag == login) keys[tag] = read.map { it.fp }
            for (k in read) entries += KeyEntry(tag, k.fp, k.comment, AuthorizedKeys.isForcedCommand(k.raw))
            found += read
        }

        read(login, sections[""])
        if (login != "root" && !sections["root"].orEmpty().none { it.isNotBlank() }) read("root", sections["root"])

        var permitRoot: String? = null
        var password: Boolean? = null
        for (line in sections[""].orEmpty()) {
            val (key, value) = line.trim().lowercase().split(Regex(""), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            if (key == "permitrootlogin") permitRoot = value
            if (key == "passwordauthentication") password = value == "yes"
        }
        val handshakes = sections[""].orEmpty().mapNotNull { line ->
            val parts = line.trim().split(*charArrayOf())
            if (parts.size == 2) parts[0] to (parts[1].toLongOrNull() ?: 0L) else null
        }.toMap()

        val facts = ServerKeyFacts(
            at = now,
            keys = keys,
            permitRoot = permitRoot,
            passwordAuth = password,
            handshakes = handshakes,
            entries = entries,
            repeatedLines = repeats,
        )
        return facts to found.distinctBy { it.fp }
    }

    /** Which kind of key a register record is. Pure. */
    fun classify(
        k: KeyRecord,
        servers: List<Server>,
        devices: List<EnrolledDevice>,
        /** Fingerprints that always count as ZalvoTix keys. */
        own: Set<String> = emptySet(),
    ): KeyClass {
        if (k.fp in own) return KeyClass.ZALVOTIX
        runCatching { k.cls?.let { KeyClass.valueOf(it) } }.getOrNull()?.let { return it }
        if (servers.any { it.keyFp == k.fp || it.unlockKeyFp == k.fp }) return KeyClass.ZALVOTIX
        if (k.comment.contains("libreadmin-key") || k.comment.contains("libreadmin-status") || k.comment.lowercase().contains("zalvotix")) return KeyClass.ZALVOTIX
        if (KeyRoles.appLabelDevice(k.comment) != null) return KeyClass.DEVICE
        // A key enrolled for a known device.
        if (devices.any { it.sshFp == k.fp }) return KeyClass.DEVICE
        if (k.places.any { it.startsWith("") }) return KeyClass.DEVICE
        if (k.mine || k.helper || k.deviceId.isNotBlank()) return KeyClass.DEVICE
        return KeyClass.UNKNOWN
    }

    /**
     * Takes this server's places off every record in the register. Records
     * themselves are kept, so the user's decisions on them survive a rescan.
     */
    fun merge(register: List<KeyRecord>, place: String, found: List<PubKey>, now: Long): List<KeyRecord> {
        val byFp = register.associateBy { it.fp }.toMutableMap()
        for ((fp, rec) in byFp.toMap()) {
            if (place !in rec.places && !rec.places.any { it.startsWith("$place:") }) continue
            byFp[fp] = rec.copy(places = rec.places.filterNot { it == place || it.startsWith("$place:") })
        }
        return byFp.values.toList()
    }

    /**
     * Adds the keys found at [place] to the register. Nothing is removed.
     */
    fun add(
        register: List<KeyRecord>,
        place: String,
        found: List<PubKey>,
        now: Long,
        /** Passphrase state to set, by fingerprint. */
        passphrase: Map<String, Boolean?> = emptyMap(),
    ): List<KeyRecord> {
        val byFp = register.associateBy { it.fp }.toMutableMap()
        for (k in found) {
            val rec = byFp[k.fp] ?: KeyRecord(fp = k.fp, type = k.type, bits = k.bits, comment = k.comment, publicLine = k.line, firstSeen = now)
            byFp[k.fp] = rec.copy(
                places = (rec.places + place).distinct(),
                comment = rec.comment.ifBlank { k.comment },
                publicLine = rec.publicLine.ifBlank { k.line },
                passphrase = if (k.fp in passphrase) passphrase[k.fp] else rec.passphrase,
            )
        }
        return byFp.values.toList()
    }

    /** Key lines repeated in one file, not counting the first time. */
    fun repeats(lines: List<String>): Int {
        val keyLines = lines.filter { it.isNotBlank() && !it.trimStart().startsWith("#") }
        return keyLines.groupingBy { it }.eachCount().values.sumOf { it - 1 }
    }

    /** Plain-language problems found on one server. */
    fun findings(
        s: Server,
        /** What the scan found on [s]. */
        f: ServerKeyFacts,
        register: List<KeyRecord>,
        servers: List<Server>,
        devices: List<EnrolledDevice>,
        peers: List<VpnPeer>,
        now: Long,
        own: Set<String> = emptySet(),
    ): List<Finding> {
        val out = mutableListOf<Finding>()
        if (f.passwordAuth == true) out += Finding("password-auth", true, "Password login is on: anyone can keep guessing.")
        if (f.permitRoot == "yes") out += Finding("root-login", true, "Root can log in with a password.")

        val byFp = register.associateBy { it.fp }
        val entries = f.entries.ifEmpty { f.keys.values.flatten().distinct().map { KeyEntry("", it, byFp[it]?.comment ?: "") } }
        for (e in entries.distinctBy { it.fp to it.forced }) {
            val fp = e.fp
            if (e.forced) continue // forced-command keys are skipped
            val k = byFp[fp] ?: continue // keys outside the register are skipped
            val name = k.name.ifBlank { e.comment.ifBlank { k.comment }.ifBlank { fp.take(20) } } + " (${KeyFacts.typeName(k.type, k.bits)})"
            KeyFacts.weakness(k.type, k.bits)?.let { (bad, why) -> out += Finding("weak", bad, "$name: $why.", fp) }
            if (classify(k, servers, devices, own) == KeyClass.UNKNOWN) out += Finding("unknown", false, "$name can log in as admin and ${Brand.name} didn't add it. Adopt it or remove it.", fp)
            val decision = KeyRoles.classify(fp, k, s, servers, devices, own)
            if (decision.role == KeyRole.NOT_NEEDED) {
                val why = if (decision.old) "is an old ${Brand.name} key that is no longer used" else "is not needed: ${decision.device ?: "its device"} already has a ${Brand.name} key here"
                out += Finding(if (decision.old) "stale-old" else "stale", false, "$name $why.", fp)
            }
            // The same key recorded for more than one device.
            if (k.places.filter { it.startsWith("") }.map { it.split(*charArrayOf()).getOrNull(1) }.distinct().size > 1)
                out += Finding("reused", false, "$name is the same private key on more than one device.", fp)
        }

        out += vpnFindings(peers, f.handshakes, now)
        return out
    }

    /**
     * Problems with VPN peers: unnamed peers, peers not seen for 90 days and
     * one key shared by peers with different names.
     */
    fun vpnFindings(peers: List<VpnPeer>, handshakes: Map<String, Long>, now: Long): List<Finding> {
        val out = mutableListOf<Finding>()
        for (p in peers) {
            if (p.name.isBlank() || p.name.matches(Regex("(?i)(peer|client|device)?[-_ ]?\\d*"))) out += Finding("vpn-unnamed", false, "${p.address.ifBlank { "an unknown address" }} has no name.")
            handshakes[p.publicKey]?.let { ago ->
                // 90 days in seconds
                if (ago == 0L || now / 1000 - ago > 7776000L) out += Finding("vpn-stale", false, "${p.name.ifBlank { p.address }} has not connected for 90 days or more.")
            }
        }
        for ((key, group) in peers.groupBy { it.publicKey }) if (key.isNotBlank() && group.map { it.name }.distinct().size > 1)
            out += Finding("vpn-reused", true, "One VPN key is used by ${group.joinToString(" and ") { it.name.ifBlank { it.address } }}. Each device needs its own.")
        return out
    }

    /** Human label for a register record. */
    fun label(r: KeyRecord): String = "${r.comment.ifBlank { r.fp.take(20) }} (${KeyFacts.typeName(r.type, r.bits)})"
}
