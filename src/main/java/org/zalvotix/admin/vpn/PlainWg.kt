/*
 * Builds POSIX sh scripts that work on WireGuard configs under /etc/wireguard, and parses their
 * marker-terminated output. findScript and parseFind find which interfaces name a peer key.
 * startScript installs WATCHER under /run and starts it detached to swap that peer's key.
 * statusScript and parseStatus then poll the watcher's status file under the same id. Every value
 * placed in a script must first pass these regex checks, because it is pasted as raw text into
 * single quotes or file paths.
 */
package org.zalvotix.admin.vpn

import org.zalvotix.admin.caps.Plain

object PlainWg {

    /**
     * A 43-character base64 body plus one '=' is the 44-character form of a 32-byte WireGuard key.
     * The character set has no quote, space or '$', so the value cannot break out of single
     * quotes.
     */
    private val KEY = Regex("[A-Za-z0-9+/]{43}=")
    /**
     * The id is pasted unquoted into /run file names, so it allows only letters and digits, with
     * no slash or dot.
     */
    private val ID = Regex("[A-Za-z0-9]{4,24}")

    fun validKey(k: String) = KEY.matches(k)

    /**
     * The script runs as root or through sudo -n, which fails rather than prompting. For each
     * .conf that contains the key as a fixed string, it prints the interface name, how many live
     * peers match the key, and the interface's own public key.
     */
    fun findScript(pub: String): String {
        require(validKey(pub)) { "not a WireGuard key" }
        return """
            PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi

            for f in ${'$'}(${'$'}S ls /etc/wireguard 2>/dev/null); do
              case "${'$'}f" in *.conf) ;; *) continue;; esac
              n=${'$'}{f%.conf}
              if ${'$'}S grep -qF -- '$pub' "/etc/wireguard/${'$'}f" 2>/dev/null; then
                echo "iface=${'$'}n"
                echo "live=${'$'}(${'$'}S wg show "${'$'}n" peers 2>/dev/null | grep -cF -- '$pub')"
                echo "spub=${'$'}(${'$'}S wg show "${'$'}n" public-key 2>/dev/null)"
              fi
            done
            echo find-end
        """.trimIndent() + "\n"
    }

    /**
     * This returns null only when the find-end marker is absent, meaning the output did not run to
     * its end. If the marker is there but nothing matched, the result is an empty list.
     */
    fun parseFind(out: String): List<PlainWgPeer>? {
        if ("find-end" !in out) return null
        val found = mutableListOf<PlainWgPeer>()
        var iface: String? = null
        var live = false
        var serverKey: String? = null
        // This emits the pending record and resets all three fields, so a later interface does not
        // inherit live or spub from an earlier one. For example, with the lines iface=wg0, live=1,
        // spub=K, iface=wg1, the second iface line adds (wg0, true, K).
        fun flush() {
            iface?.let { found.add(PlainWgPeer(it, live, serverKey)) }
            iface = null; live = false; serverKey = null
        }
        for (line in out.lineSequence()) {
            when {
                line.startsWith("iface=") -> {
                    flush()
                    val v = line.removePrefix("iface=").trim()
                    // An invalid name leaves iface null, so the live and spub lines that follow
                    // are thrown away at the next flush.
                    iface = if (Plain.iface(v)) v else null
                }
                // grep -c prints a count, so "2" gives true. "0", an empty value or anything that
                // isn't a number gives false.
                line.startsWith("live=") ->
                    live = (line.removePrefix("live=").trim().toIntOrNull() ?: 0) > 0
                line.startsWith("spub=") -> {
                    val v = line.removePrefix("spub=").trim()
                    // The value is empty when wg show failed, and an empty or malformed key is
                    // stored as null.
                    serverKey = if (validKey(v)) v else null
                }
            }
        }
        // The last interface has no iface line after it, so it is flushed here.
        flush()
        return found
    }

    /**
     * The quoted heredoc writes WATCHER verbatim to a root-only /run file. setsid, or nohup when
     * setsid is missing, detaches it from the session with its stdio closed, so it goes on running
     * after this script prints started. The watcher writes pending, then confirmed, reverted or
     * failed: reason to the status file that statusScript reads.
     */
    fun startScript(iface: String, oldPub: String, newPub: String, seconds: Int, id: String): String {
        // seconds caps the watcher's handshake loop, which sleeps one second per pass, so 30 means
        // about 30 checks before the old key is restored.
        require(Plain.iface(iface) && validKey(oldPub) && validKey(newPub) && ID.matches(id) && seconds in 5..600) {
            "not plain values"
        }
        return """
            PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            F=/run/lp-wgkey-$id.sh
            ${'$'}S sh -c 'umask 077; cat > "${'$'}0"' "${'$'}F" <<'LP_WATCHER_END'
        """.trimIndent() + "\n" + WATCHER + "\n" + """
            LP_WATCHER_END
            if command -v setsid >/dev/null 2>&1; then ( ${'$'}S setsid sh "${'$'}F" '$iface' '$oldPub' '$newPub' $seconds '$id' </dev/null >/dev/null 2>&1 & ); else ( ${'$'}S nohup sh "${'$'}F" '$iface' '$oldPub' '$newPub' $seconds '$id' </dev/null >/dev/null 2>&1 & ); fi
            echo started
        """.trimIndent() + "\n"
    }

    /**
     * Once the status is neither pending nor empty, the status file and the script file are
     * deleted. A final result is therefore reported once, and later calls print an empty status.
     */
    fun statusScript(id: String): String {
        require(ID.matches(id)) { "not a plain id" }
        return """
            PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            st=${'$'}(${'$'}S cat /run/lp-wgkey-$id.status 2>/dev/null)
            echo "status=${'$'}st"
            case "${'$'}st" in pending|'') ;; *) ${'$'}S rm -f /run/lp-wgkey-$id.status /run/lp-wgkey-$id.sh;; esac
            echo status-end
        """.trimIndent() + "\n"
    }

    fun parseStatus(out: String): PlainWgStatus {
        // When the marker is missing, and also for the empty status seen after cleanup, the result
        // is Unknown.
        if ("status-end" !in out) return PlainWgStatus.Unknown
        val v = out.lineSequence().firstOrNull { it.startsWith("status=") }
            ?.removePrefix("status=")?.trim().orEmpty()
        return when {
            v == "confirmed" -> PlainWgStatus.Confirmed
            v == "reverted" -> PlainWgStatus.Reverted
            v == "pending" -> PlainWgStatus.Pending
            // "failed: no peer" yields "no peer". A bare "failed:" falls back to the default text.
            v.startsWith("failed") ->
                PlainWgStatus.Failed(v.removePrefix("failed:").trim().ifBlank { "the server refused" })
            else -> PlainWgStatus.Unknown
        }
    }

    // The rollback watcher, as sh text: swaps the peer's key and puts the old one back unless the new key
    // shakes hands in time. It ships inside a single-quoted heredoc, so the remote shell writes it out unexpanded.
    val WATCHER: String = """
        #!/bin/sh
        # Written by ZalvoTix admin. Swaps one WireGuard peer's public key; puts the old key back unless the new one shakes hands in time.
        IF="${'$'}1"; OLD="${'$'}2"; NEW="${'$'}3"; SECS="${'$'}4"; ID="${'$'}5"
        CONF="/etc/wireguard/${'$'}IF.conf"; ST="/run/lp-wgkey-${'$'}ID.status"; BAK="/run/lp-wgkey-${'$'}ID.conf"
        umask 077
        fail() { echo "failed: ${'$'}1" > "${'$'}ST"; exit 1; }
        echo pending > "${'$'}ST"
        cp -p "${'$'}CONF" "${'$'}BAK" || fail "the config file can't be read"
        AIPS=${'$'}(wg show "${'$'}IF" allowed-ips | awk -v k="${'$'}OLD" '${'$'}1==k { ${'$'}1=""; sub(/^ +/, ""); gsub(/ +/, ","); print }')
        { [ -n "${'$'}AIPS" ] && [ "${'$'}AIPS" != "(none)" ]; } || fail "that key isn't a peer of ${'$'}IF"
        KA=${'$'}(wg show "${'$'}IF" persistent-keepalive | awk -v k="${'$'}OLD" '${'$'}1==k {print ${'$'}2}'); [ "${'$'}KA" = off ] && KA=""
        PSK=${'$'}(awk -v k="${'$'}OLD" 'BEGIN { RS=""; FS="\n" } /\[Peer\]/ { has=0; for (i=1;i<=NF;i++) if (${'$'}i ~ /^[ \t]*PublicKey[ \t]*=/) { v=${'$'}i; sub(/^[^=]*=[ \t]*/, "", v); sub(/[ \t]+${'$'}/, "", v); if (v==k) has=1 }
          if (has) for (i=1;i<=NF;i++) if (${'$'}i ~ /^[ \t]*PresharedKey[ \t]*=/) { v=${'$'}i; sub(/^[^=]*=[ \t]*/, "", v); print v } }' "${'$'}CONF")
        setpeer() {
          if [ -n "${'$'}PSK" ]; then printf '%s\n' "${'$'}PSK" | wg set "${'$'}IF" peer "${'$'}1" allowed-ips "${'$'}AIPS" preshared-key /dev/stdin ${'$'}{KA:+persistent-keepalive ${'$'}KA}
          else wg set "${'$'}IF" peer "${'$'}1" allowed-ips "${'$'}AIPS" ${'$'}{KA:+persistent-keepalive ${'$'}KA}; fi
        }
        sed -i "s#^\([ \t]*PublicKey[ \t]*=[ \t]*\)${'$'}OLD\([ \t]*\)\${'$'}#\1${'$'}NEW\2#" "${'$'}CONF"
        grep -qF "${'$'}NEW" "${'$'}CONF" || { cp -p "${'$'}BAK" "${'$'}CONF"; fail "the config file could not be changed"; }
        if ! setpeer "${'$'}NEW"; then cp -p "${'$'}BAK" "${'$'}CONF"; fail "wg did not take the new key"; fi
        wg set "${'$'}IF" peer "${'$'}OLD" remove
        T0=${'$'}(date +%s)
        i=0
        while [ "${'$'}i" -lt "${'$'}SECS" ]; do
          HS=${'$'}(wg show "${'$'}IF" latest-handshakes | awk -v k="${'$'}NEW" '${'$'}1==k {print ${'$'}2}')
          if [ -n "${'$'}HS" ] && [ "${'$'}HS" -ge "${'$'}T0" ] 2>/dev/null; then echo confirmed > "${'$'}ST"; rm -f "${'$'}BAK"; exit 0; fi
          sleep 1; i=${'$'}((i+1))
        done
        setpeer "${'$'}OLD"; wg set "${'$'}IF" peer "${'$'}NEW" remove; cp -p "${'$'}BAK" "${'$'}CONF"
        rm -f "${'$'}BAK"; echo reverted > "${'$'}ST"
    """.trimIndent() + "\n"
}
