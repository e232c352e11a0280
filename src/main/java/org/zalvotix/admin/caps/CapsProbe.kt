/*
 * Gathers facts about a Linux host by pairing a shell script with a parser that turns its output
 * into Capabilities. SCRIPT prints one key=value line per fact and then a closing caps-end line.
 * parse rejects output that lacks that marker and then looks keys up by name. The script sets its
 * privilege prefix once, during the sudo check, and reuses it for the reads that need root.
 */
package org.zalvotix.admin.caps

/** One-shot capabilities probe, parsed from key=value lines. */
object CapsProbe {
    /**
     * In this raw string, ${'$'} produces a literal dollar sign for the shell, while $( and $1
     * pass through unchanged. S becomes "sudo -n" only when sudo succeeds without a password.
     * Otherwise the VERSION read, ufw, firewall-cmd, ls /etc/wireguard and librebackup all run
     * unprivileged.
     */
    val SCRIPT = """
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
has() { command -v "$1" >/dev/null 2>&1 && echo 1 || echo 0; }
S=""
echo "login=$(id -un)"
if [ "$(id -u)" = 0 ]; then echo sudo=root
elif command -v sudo >/dev/null 2>&1; then
  e=$(sudo -n true 2>&1 </dev/null); rc=$?
  if [ "${'$'}rc" = 0 ]; then echo sudo=nopasswd; S="sudo -n"; elif echo "${'$'}e" | grep -qi 'password is required'; then echo sudo=password; else echo sudo=none; fi
else echo sudo=none; fi
if lp=$(command -v zalvotix 2>/dev/null) && [ -n "${'$'}lp" ]; then
  echo lp=1
  d=$(sed -n 's/^LP_SYSTEM_DIR="\([^"]*\)".*/\1/p' "${'$'}lp" 2>/dev/null | head -1)
  for f in "${'$'}d/install/VERSION" "${'$'}d/VERSION"; do v=$(${'$'}S head -1 "${'$'}f" 2>/dev/null); if [ -n "${'$'}v" ]; then echo "lpversion=${'$'}v"; break; fi; done
else echo lp=0; fi
echo "cscli=$(has cscli)"
if [ "$(has cscli)" = 1 ]; then if (systemctl is-active --quiet crowdsec 2>/dev/null) || pgrep -x crowdsec >/dev/null 2>&1; then echo crowdsecrun=1; else echo crowdsecrun=0; fi; fi
echo "ufw=$(has ufw)"
if [ "$(has ufw)" = 1 ]; then if ${'$'}S ufw status 2>/dev/null | head -1 | grep -qi '^status: active'; then echo ufwactive=1; else echo ufwactive=0; fi; fi
echo "firewalld=$(has firewall-cmd)"
if [ "$(has firewall-cmd)" = 1 ]; then if [ "$(${'$'}S firewall-cmd --state 2>/dev/null)" = running ]; then echo firewalldrun=1; else echo firewalldrun=0; fi; fi
echo "nft=$(has nft)"
echo "iptables=$(has iptables)"
echo "ipset=$(has ipset)"
echo "wg=$(has wg)"
echo "wgquick=$(has wg-quick)"
for f in $(${'$'}S ls /etc/wireguard 2>/dev/null); do case "${'$'}f" in *.conf) echo "wgconf=${'$'}{f%.conf}";; esac; done
if [ -d /run/systemd/system ]; then echo systemd=1; else echo systemd=0; fi
if command -v apt-get >/dev/null 2>&1; then echo pkg=apt; elif command -v dnf >/dev/null 2>&1; then echo pkg=dnf; elif command -v pacman >/dev/null 2>&1; then echo pkg=pacman; fi
echo "os=$(. /etc/os-release 2>/dev/null; echo "${'$'}PRETTY_NAME")"
echo "ss=$(has ss)"
echo "journalctl=$(has journalctl)"
echo "openssl=$(has openssl)"
echo "nfpersist=$(has netfilter-persistent)"
if command -v librebackup >/dev/null 2>&1; then echo bs=1; echo "bsversion=$(${'$'}S librebackup version 2>/dev/null | sed -n 's/.*"installed": *"\([^"]*\)".*/\1/p' | head -1)"; fi
echo caps-end
""".trimStart()

    /**
     * Returns null for output cut off before the final caps-end marker. Otherwise it builds a
     * Capabilities even if many keys are missing.
     */
    fun parse(out: String): Capabilities? {
        if ("caps-end" !in out) return null
        val kv = out.lineSequence()
            .mapNotNull { l ->
                val i = l.indexOf('=')
                // An index of 0 or less drops lines with no '=' and lines with an empty key. The
                // value is everything after the first '=', so "os=A=B" yields "A=B".
                if (i <= 0) null else l.substring(0, i) to l.substring(i + 1).trim()
            }
            .toList()
        // If a key repeats, the last value wins. A missing key yields null.
        fun g(k: String) = kv.lastOrNull { it.first == k }?.second
        // Only the exact value "1" counts as true. Keys the script omits, such as crowdsecrun when
        // cscli is absent, read as false.
        fun flag(k: String) = g(k) == "1"

        // Any unrecognised sudo value maps to UNKNOWN. Both version fields are kept only when they
        // start with a digit. pkg is limited to apt, dnf or pacman. Every wgconf line is
        // collected, but only names that pass Plain.iface are kept.
        return Capabilities(
            login = g("login") ?: "",
            sudo = when (g("sudo")) {
                "root" -> SudoState.ROOT
                "nopasswd" -> SudoState.PASSWORDLESS
                "password" -> SudoState.NEEDS_PASSWORD
                "none" -> SudoState.MISSING
                else -> SudoState.UNKNOWN
            },
            lp = flag("lp"),
            lpVersion = g("lpversion")?.takeIf { it.isNotBlank() && it[0].isDigit() },
            crowdsec = flag("cscli"),
            crowdsecRunning = flag("crowdsecrun"),
            ufw = flag("ufw"),
            ufwActive = flag("ufwactive"),
            firewalld = flag("firewalld"),
            firewalldRunning = flag("firewalldrun"),
            nft = flag("nft"),
            iptables = flag("iptables"),
            ipset = flag("ipset"),
            wg = flag("wg"),
            wgQuick = flag("wgquick"),
            wgConfs = kv.filter { it.first == "wgconf" }.map { it.second }.filter { Plain.iface(it) },
            systemd = flag("systemd"),
            pkg = g("pkg")?.takeIf { it in setOf("apt", "dnf", "pacman") },
            os = g("os") ?: "",
            ss = flag("ss"), journalctl = flag("journalctl"),
            openssl = flag("openssl"), netfilterPersistent = flag("nfpersist"),
            backupServer = flag("bs"),
            backupVersion = g("bsversion")?.takeIf { it.isNotBlank() && it[0].isDigit() },
        )
    }
}
