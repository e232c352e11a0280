/*
 * Builds a shell script that prints one prefixed key=value line per fact (failed SSH logins,
 * listening sockets, authorized keys, CrowdSec state) and ends with sec-end, then parses that
 * output into PlainFacts. The expected order is script, then parse on its output, then doc.
 * baselineOf reduces facts to sorted key and port ids. doc compares fresh facts against a stored
 * baseline to list added and removed keys and opened and closed ports.
 */
package org.zalvotix.admin.health

import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.ssh.SshKeys

/** Security checks for a plain server, read over SSH with plain commands:
 *  failed logins, open ports, authorized keys, and CrowdSec. */
object PlainSecurity {

    /**
     * The script fixes PATH and the C locale so command output parses the same on every host. It
     * uses sudo -n only when not root, so it never waits for a password. For the last day of
     * failures it tries journalctl, then /var/log/auth.log, then /var/log/secure, echoing
     * failavail=1 before whichever source it uses. ss fields 1, 5 and 7 become
     * port=proto|local|process. Every passwd home's authorized_keys files are read, skipping blank
     * and # lines.
     */
    fun script(caps: Capabilities?): String {
        // In this raw string, ${'$'} emits a literal $ for the shell; the added newline makes the
        // last command end with one.
        return """
            PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi

            rd() { cat "${'$'}1" 2>/dev/null || ${'$'}S cat "${'$'}1" 2>/dev/null; }
            failed() { awk '
              /Invalid user / || (/Failed (password|publickey|keyboard-interactive\/pam) for / && !/for invalid user/) {
                if (match(${'$'}0, /from [0-9a-fA-F.:]+/)) { ip = substr(${'$'}0, RSTART + 5, RLENGTH - 5); n[ip]++ } }
              END { for (i in n) print "fail=" i "|" n[i] }'; }
            if command -v journalctl >/dev/null 2>&1 && [ -d /run/systemd/system ] && ${'$'}S journalctl -n 1 -q --no-pager >/dev/null 2>&1; then
              echo failavail=1
              ${'$'}S journalctl --since "24 hours ago" --no-pager -q -o cat 2>/dev/null | grep -E 'Invalid user|Failed (password|publickey|keyboard-interactive)' | failed
            elif [ -r /var/log/auth.log ] || ${'$'}S test -r /var/log/auth.log 2>/dev/null; then
              echo failavail=1
              { rd /var/log/auth.log.1 | tail -n 20000; rd /var/log/auth.log | tail -n 20000; } | grep -E "^(${'$'}(date +'%b %e')|${'$'}(date -d yesterday +'%b %e')|${'$'}(date +'%Y-%m-%d')|${'$'}(date -d yesterday +'%Y-%m-%d'))" | failed
            elif [ -r /var/log/secure ] || ${'$'}S test -r /var/log/secure 2>/dev/null; then
              echo failavail=1
              rd /var/log/secure | tail -n 20000 | grep -E "^(${'$'}(date +'%b %e')|${'$'}(date -d yesterday +'%b %e'))" | failed
            else echo failavail=0; fi
            if command -v ss >/dev/null 2>&1; then
              echo portsavail=1
              { ${'$'}S ss -H -tulpn 2>/dev/null || ss -H -tuln 2>/dev/null; } | awk '{print "port=" ${'$'}1 "|" ${'$'}5 "|" ${'$'}7}'
            fi
            getent passwd | while IFS=: read -r u x uid gid gecos home shell; do
              [ -n "${'$'}home" ] || continue
              for f in "${'$'}home/.ssh/authorized_keys" "${'$'}home/.ssh/authorized_keys2"; do
                rd "${'$'}f" | while read -r k; do case "${'$'}k" in ''|'#'*) ;; *) echo "key=${'$'}u|${'$'}k";; esac; done
              done
            done
            echo keysdone=1
            if command -v cscli >/dev/null 2>&1; then
              echo "cs=1"
              if (systemctl is-active --quiet crowdsec 2>/dev/null) || pgrep -x crowdsec >/dev/null 2>&1; then echo csrun=1; else echo csrun=0; fi
              echo "csdec=${'$'}(${'$'}S cscli decisions list -o json 2>/dev/null | grep -o '"value"' | wc -l)"
              echo "csalerts=${'$'}(${'$'}S cscli alerts list --since 24h -o json 2>/dev/null | grep -o '"scenario"' | wc -l)"
            fi
            echo sec-end
        """.trimIndent() + "\n"
    }

    /** Parse the script's output. Null when it never reached the end marker. */
    fun parse(out: String, crypto: Crypto): PlainFacts? {
        // Output without the marker was cut short, so partial facts are discarded rather than
        // reported.
        if (!out.contains("sec-end")) return null
        // Splits at the first '=' only, so values may contain '=' (base64 key blobs). Lines with
        // no '=' or starting with one are skipped.
        val lines = out.lineSequence().mapNotNull { l ->
            val i = l.indexOf('='); if (i <= 0) null else l.substring(0, i) to l.substring(i + 1).trim()
        }.toList()
        // Every value for a repeated key, in output order.
        fun all(k: String) = lines.filter { it.first == k }.map { it.second }

        val failed = all("fail").mapNotNull { l ->
            l.split('|').let { p -> p.getOrNull(1)?.toIntOrNull()?.let { p[0] to it } }
        }.sortedByDescending { it.second }

        // Values are user|authorized_keys line, split at the first '|'. Lines where SshKeys.blobOf
        // finds no type and blob are dropped, and keys sharing an id keep only the first.
        val keys = all("key").mapNotNull { l ->
            val user = l.substringBefore('|'); val rest = l.substringAfter('|', "")
            SshKeys.blobOf(rest)?.let { (type, blob) ->
                val toks = rest.trim().split(Regex("\\s+"))
                // The comment is every token after the type and its blob, so option tokens placed
                // before the type are left out.
                val at = toks.indexOf(type)
                PlainKey(user, SshKeys.fingerprint(crypto, blob), type,
                    toks.drop(at + 2).joinToString(" "))
            }
        }.distinctBy { it.id }

        // Keyed by proto/port in insertion order, so a socket bound on several addresses becomes
        // one PlainPort.
        val ports = LinkedHashMap<String, PlainPort>()
        for (l in all("port")) {
            val t = l.split('|')
            if (t.size < 2) continue
            val proto = t[0]; val local = t[1]
            // The port is taken after the last ':', so IPv6 locals such as [::]:22 parse too;
            // lines without a numeric port are skipped.
            val port = local.substringAfterLast(':').toIntOrNull() ?: continue
            // Brackets and any %interface suffix are stripped, and an empty result becomes '*'.
            // For example, [fe80::1%eth0]:22 gives fe80::1.
            val addr = local.substringBeforeLast(':').trim('[', ']').substringBefore('%').ifEmpty { "*" }
            // First double-quoted text in ss's users field, e.g. users:(("sshd",pid=1,fd=3)) gives
            // sshd; null when that column is absent.
            val process = Regex("\"([^\"]+)\"").find(t.getOrNull(2).orEmpty())?.groupValues?.get(1)
            val key = "$proto/$port"
            val prev = ports[key]
            // Addresses accumulate without duplicates, and the first process name seen for the key
            // is kept.
            ports[key] = PlainPort(proto, port, ((prev?.addresses ?: emptyList()) + addr).distinct(),
                prev?.process ?: process)
        }

        // A flag is true only when its last line is exactly 1; missing or non-numeric CrowdSec
        // counts become 0. Ports are ordered by number.
        return PlainFacts(
            failedAvailable = parseOne(lines, "failavail") == "1",
            failedByIp = failed,
            keys = keys,
            keysReadable = parseOne(lines, "keysdone") == "1",
            ports = ports.values.sortedBy { it.port },
            crowdsecRunning = parseOne(lines, "csrun") == "1",
            crowdsecDecisions = parseOne(lines, "csdec")?.toIntOrNull() ?: 0,
            crowdsecAlerts = parseOne(lines, "csalerts")?.toIntOrNull() ?: 0,
        )
    }

    /**
     * The last occurrence of a key wins; null when the key never appears.
     */
    private fun parseOne(lines: List<Pair<String, String>>, k: String) =
        lines.filter { it.first == k }.map { it.second }.lastOrNull()

    /**
     * Only sorted ids are stored, so doc compares key and port identity, not addresses or process
     * names.
     */
    fun baselineOf(f: PlainFacts, now: Long) = PlainBaseline(
        savedAt = now,
        keys = f.keys.map { it.id }.sorted(),
        ports = f.ports.map { it.id }.sorted(),
    )

    /** Builds the security report, with key and port changes against [base] when there is one. */
    fun doc(f: PlainFacts, base: PlainBaseline?, csInstalled: Boolean, now: Long): SecurityDoc {
        // All four change lists stay empty without a baseline, so a first run reports no additions
        // or removals.
        val addKeys = if (base == null) emptyList() else
            f.keys.filter { it.id !in base.keys.toSet() }.map { KeyChange(it.fingerprint, it.type, it.comment.ifBlank { it.user }) }
        // A removed key is rebuilt from its stored id alone: text after '|' becomes the
        // fingerprint, text before it the name, and the type is blank.
        val remKeys = if (base == null) emptyList() else
            base.keys.filter { k -> f.keys.none { it.id == k } }.map { KeyChange(it.substringAfter('|'), "", it.substringBefore('|')) }
        // A port is new when its proto/port id is absent from the baseline. Current addresses are
        // passed so PortChange.open can see a wildcard bind.
        val openPorts = if (base == null) emptyList() else
            f.ports.filter { it.id !in base.ports.toSet() }.map { PortChange(it.proto, it.port, it.addresses) }
        // Closed ports are parsed back from ids, e.g. tcp/8080 gives proto tcp, port 8080, no
        // addresses. Ids with a non-numeric port are dropped.
        val closedPorts = if (base == null) emptyList() else
            base.ports.filter { p -> f.ports.none { it.id == p } }.mapNotNull { p ->
                p.substringAfter('/').toIntOrNull()?.let { PortChange(p.substringBefore('/'), it, emptyList()) }
            }
        // The failure total sums per-IP counts (7 and 3 give 10). A baseline time of 0 or less is
        // passed as null, and CrowdSec counts as running only when installed.
        return SecurityDoc(
            now,
            f.failedAvailable,
            if (f.failedAvailable) null else "No log of SSH logins could be read.",
            f.failedByIp.sumOf { it.second },
            f.failedByIp,
            f.keys.size,
            addKeys, remKeys,
            f.ports.size,
            openPorts, closedPorts,
            base?.savedAt?.takeIf { it > 0 },
            csInstalled,
            csInstalled && f.crowdsecRunning,
            f.crowdsecDecisions,
            f.crowdsecAlerts,
            now,
        )
    }
}
