/*
 * Builds a shell script that collects host health on a plain Linux machine and turns that script's
 * output back into a HealthDoc. script prints one key=value line per fact and a closing plain-end
 * marker; parse rejects any output without that marker. parse then reads the lines by key, so
 * script and parse must agree on key names and on the field order inside each value.
 */
package org.zalvotix.admin.health

import org.zalvotix.admin.caps.Capabilities

/**
 * Health for a plain Linux host. A read-only gather script, and a parser that turns its `key=value` lines into
 * a [HealthDoc]. Unknown keys are ignored.
 */
object PlainHealth {

  /** The gather script: identity/load/mem/disk/systemd/reboot/updates, then the certificate probes for [domains].
   *  The update check is picked by the package family in [caps]. Ends with a `plain-end` marker. */
  fun script(caps: Capabilities?, domains: List<String>): String {
    // Domains that pass the pattern check are capped at 20 and joined with spaces, because the
    // script pastes them unquoted into its for loop.
    val doms = domains.filter { it.matches(Regex("")) }.take(20).joinToString(" ")
    // A null caps or an unmatched pkg falls through to the apt branch. Each branch first checks
    // that its tool exists, so a missing tool prints no updates line and parse leaves updates
    // null.
    val updates = when (caps?.pkg) {
      "" -> """if command -v dnf >/dev/null 2>&1; then n=${'$'}(timeout 40 dnf -q --cacheonly check-update 2>/dev/null | grep -Ec '^[A-Za-z0-9_.+-]+\.[A-Za-z0-9_]+ +[0-9]'); echo "updates=${'$'}n"; fi"""
      "pacman" -> """if command -v checkupdates >/dev/null 2>&1; then echo "updates=${'$'}(timeout 40 checkupdates 2>/dev/null | wc -l)"; fi"""
      else -> """if command -v apt-get >/dev/null 2>&1; then l=${'$'}(timeout 40 apt-get -s -o Debug::NoLocking=1 upgrade 2>/dev/null | grep '^Inst '); echo "updates=${'$'}(printf '%s' "${'$'}l" | grep -c .)"; echo "secupdates=${'$'}(printf '%s' "${'$'}l" | grep -ci security)"; fi"""
    }
    // PATH and the C locale are fixed so that command output parses the same on every host. A disk
    // line is mount|size KiB|free KiB|use%, kept once per mount. A cert line is domain|whole days
    // left, read from the certificate served on local port 443 for that name.
    return """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi

echo "host=${'$'}(hostname 2>/dev/null)"
echo "uptime=${'$'}(cut -d. -f1 /proc/uptime 2>/dev/null)"
echo "load=${'$'}(cut -d' ' -f1 /proc/loadavg 2>/dev/null)"
echo "cpus=${'$'}(nproc 2>/dev/null)"
awk '/^MemTotal:/{t=${'$'}2} /^MemAvailable:/{a=${'$'}2} END{if (t>0) print "mem=" t "|" a}' /proc/meminfo 2>/dev/null
{ df -P -k / 2>/dev/null; df -P -k -x tmpfs -x devtmpfs -x squashfs -x efivarfs -x overlay 2>/dev/null; } | awk '${'$'}1!="Filesystem" && ${'$'}2>0 && !seen[${'$'}6]++ {print "disk=" ${'$'}6 "|" ${'$'}2 "|" ${'$'}4 "|" ${'$'}5}'
if [ -d /run/systemd/system ] && command -v systemctl >/dev/null 2>&1; then
  echo systemd=1
  systemctl list-units --state=failed --no-legend --plain --no-pager 2>/dev/null | awk '{print "failed=" ${'$'}1}'
else echo systemd=0; fi
if [ -f /var/run/reboot-required ]; then echo reboot=1
elif command -v needs-restarting >/dev/null 2>&1; then needs-restarting -r >/dev/null 2>&1 || echo reboot=1
elif command -v pacman >/dev/null 2>&1 && [ ! -d "/lib/modules/${'$'}(uname -r)" ]; then echo reboot=1; fi
""" + updates + """
for d in $doms; do
  e=${'$'}(echo | timeout 8 openssl s_client -connect 127.0.0.1:443 -servername "${'$'}d" 2>/dev/null | openssl x509 -noout -enddate 2>/dev/null | sed 's/^notAfter=//')
  [ -n "${'$'}e" ] || continue
  t=${'$'}(date -d "${'$'}e" +%s 2>/dev/null) || continue
  echo "cert=${'$'}d|${'$'}(( (t - ${'$'}(date +%s)) / 86400 ))"
done
echo plain-end
"""
  }

  /** Parse the gather output into a [HealthDoc]; null when the output is incomplete. */
  fun parse(out: String, now: Long): HealthDoc? {
    // Without the end marker the run was cut short.
    if ("plain-end" !in out) return null
    // Each line is split at its first '=' and the value is trimmed; lines with no '=' or a leading
    // '=' are dropped, so "disk=/|100|50|50%" gives ("disk", "/|100|50|50%").
    val kv = out.lineSequence().mapNotNull { l -> l.indexOf('=').takeIf { it > 0 }?.let { l.substring(0, it) to l.substring(it + 1).trim() } }.toList()
    fun all(k: String) = kv.filter { it.first == k }.map { it.second }
    // A repeated key gives its last value, and a missing key gives null.
    fun one(k: String) = all(k).lastOrNull()
    val disks = all("disk").mapNotNull { row ->
      val p = row.split(*charArrayOf()); if (p.size < 4) return@mapNotNull null
      // df -k reports sizes in KiB, so 1000 becomes 1024000 bytes; a row with a non-numeric field
      // is skipped.
      HealthDisk(p[0], p[3].trimEnd(*charArrayOf()).toDoubleOrNull() ?: return@mapNotNull null, (p[1].toLongOrNull() ?: return@mapNotNull null) * 1024, (p[2].toLongOrNull() ?: return@mapNotNull null) * 1024)
    }
    val mem = one("")?.split(*charArrayOf())
    // Memory in use as a percentage of MemTotal: a total of 8000000 with 2000000 available gives
    // 75.0. It is null when a field is missing or the total is not positive.
    val memPct = if (mem != null) (mem.getOrNull(0)?.toDoubleOrNull()).let { t -> (mem.getOrNull(1)?.toDoubleOrNull()).let { a -> if (t != null && a != null && t > 0) (t - a) * 100 / t else null } } else null
    // Rows whose days value is not an integer are skipped; expired certificates give negative
    // days.
    val certs = all("cert").mapNotNull { row -> val p = row.split(*charArrayOf()); p.getOrNull(1)?.toIntOrNull()?.let { HealthCert(p[0], "", it) } }
    // reboot is true only for the exact value "1", and blank failed-unit names are dropped.
    return HealthDoc(
      now,
      null,
      one("host"),
      one("uptime")?.toLongOrNull(),
      emptyList(), emptyList(),
      disks, memPct, one("load")?.toDoubleOrNull(), one("cpus")?.toIntOrNull(),
      null, certs, false, null, emptyList(),
      false, false, emptyList(),
      now, true,
      all("failed").filter { it.isNotBlank() },
      one("reboot") == "1",
      one("updates")?.toIntOrNull(),
      one("secupdates")?.toIntOrNull(),
    )
  }
}
