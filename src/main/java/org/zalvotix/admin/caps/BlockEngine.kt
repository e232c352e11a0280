package org.zalvotix.admin.caps

/**
 * Builds the shell scripts that block or unblock an address with whichever
 * method the host has. Every block is tagged with a comment carrying its id
 * ("lp-block:<id>"), so it can be found in the listing and lifted again.
 *
 * Only validated addresses and plain-token ids reach a script, and the reason
 * is stripped to letters, digits and " .,_-" before it rides into a comment
 * field. Each script pins a fixed PATH and escalates with a non-interactive
 * sudo, so a missing sudoers entry fails instead of waiting for a password.
 */
object BlockEngine {

    /** An id is a plain token of 4 to 24 letters and digits. */
    private val ID = Regex("[A-Za-z0-9]{4,24}")

    fun validId(id: String) = ID.matches(id)

    /** The only reason characters that may ride into a comment field. */
    fun safeReason(r: String): String =
        r.filter { it.isLetterOrDigit() || it in " .,_-" }.trim().take(60)

    /**
     * A null duration becomes a fixed 87600h. Whole hours print as hours, so 7200 gives "2h" and
     * 90 gives "90s".
     */
    private fun duration(sec: Long?): String = when {
        sec == null -> "87600h"
        sec % 3600 == 0L -> "${sec / 3600}h"
        else -> "${sec}s"
    }

    /** Does this method still block once its service restarts? */
    fun comesBack(m: BlockMethod, caps: Capabilities): Boolean = when (m) {
        BlockMethod.CROWDSEC, BlockMethod.UFW, BlockMethod.FIREWALLD,
        BlockMethod.ZALVOTIX -> true
        // The iptables script saves only when netfilter-persistent is installed, so whether the
        // block survives a restart depends on that capability.
        BlockMethod.IPTABLES -> caps.netfilterPersistent
        // The lp_block table is only added to the live ruleset and never saved, so it is gone
        // after a restart.
        BlockMethod.NFTABLES -> false
    }

    fun apply(m: BlockMethod, r: BlockRequest): String {
        // This check comes before any value is placed in the script, so nothing else can reach the
        // quoted shell strings.
        require(validId(r.id) && IpAddr.valid(r.address)) { "not a plain id and address" }
        val ip = IpAddr.clean(r.address)
        val v6 = IpAddr.isV6(ip)
        val comment = "lp-block:${r.id}"
        val cmd = when (m) {
            BlockMethod.CROWDSEC ->
                "\$S cscli decisions add --ip '$ip' --duration ${duration(r.forSec)} " +
                    "--type ban --reason '${comment} ${safeReason(r.reason)}' >/dev/null"

            BlockMethod.UFW ->
                // insert at the top; fall back to a plain deny if the insert fails
                "\$S ufw insert 1 deny from '$ip' to any comment '$comment' >/dev/null 2>&1 || " +
                    "\$S ufw deny from '$ip' to any comment '$comment' >/dev/null"

            BlockMethod.FIREWALLD -> {
                val family = if (v6) "ipv6" else "ipv4"
                val rule = "rule family=\"$family\" source address=\"$ip\" drop"
                // permanent rule for restarts (untimed blocks only), runtime rule so it holds right away
                (if (r.forSec == null) "\$S firewall-cmd --permanent --add-rich-rule='$rule' >/dev/null && " else "") +
                    "\$S firewall-cmd --add-rich-rule='$rule'" +
                    (r.forSec?.let { " --timeout=$it" } ?: "") + " >/dev/null"
            }

            // ZalvoTix blocks never become a script, and asking for one throws.
            BlockMethod.ZALVOTIX ->
                error("ZalvoTix blocks go through its own command")

            BlockMethod.IPTABLES -> {
                val tool = if (v6) "ip6tables" else "iptables"
                // check-before-insert: re-applying a running block must not stack rules
                "\$S $tool -C INPUT -s '$ip' -j DROP -m comment --comment '$comment' " +
                    "2>/dev/null || \$S $tool -I INPUT 1 -s '$ip' -j DROP -m comment --comment '$comment'; " +
                    "if command -v netfilter-persistent >/dev/null 2>&1; then \$S netfilter-persistent save >/dev/null 2>&1 || true; fi"
            }

            BlockMethod.NFTABLES -> {
                val setv = if (v6) "block6" else "block4"
                // These commands leave an existing table, set or chain as it is, so they run
                // before every add.
                val ensure = nftEnsure()
                val ttl = r.forSec?.let { "timeout ${it}s " } ?: ""
                ensure + "; " +
                    "\$S nft add element inet lp_block $setv '{ $ip $ttl" +
                    "comment \"$comment\" }'"
            }
        }
        // Root runs the commands directly. Anyone else goes through sudo -n. Under set -e a failed
        // step stops the script before "echo ok", so a missing "ok" means the block failed.
        return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "set -e\n" +
            "$cmd\n" +
            "echo ok\n"
    }

    fun remove(m: BlockMethod, id: String, address: String): String {
        require(validId(id) && IpAddr.valid(address)) { "not a plain id and address" }
        val ip = IpAddr.clean(address)
        val v6 = IpAddr.isV6(ip)
        val comment = "lp-block:$id"
        val cmd = when (m) {
            BlockMethod.CROWDSEC ->
                "\$S cscli decisions delete --ip '$ip' >/dev/null 2>&1 || true"

            // The limit of 20 rounds stops the loop even if a delete never clears the tagged row.
            // The sed pulls 3 out of "[ 3] ...".
            BlockMethod.UFW ->
                // delete by rule number of the tagged rule, re-reading the numbers
                // each round. ufw numbered rows look like "[ 1] ... # lp-block:MWeaBUKn"
                "n=0; while [ \$n -lt 20 ]; do " +
                    "num=\$(\$S ufw status numbered 2>/dev/null | grep -F '$comment' " +
                    "| head -1 | sed -n 's/^\\[ *\\([0-9]*\\)\\].*/\\1/p'); " +
                    "[ -n \"\$num\" ] || break; \$S ufw --force delete \"\$num\" >/dev/null; n=\$((n+1)); done"

            BlockMethod.FIREWALLD -> {
                val family = if (v6) "ipv6" else "ipv4"
                val rule = "rule family=\"$family\" source address=\"$ip\" drop"
                "\$S firewall-cmd --permanent --remove-rich-rule='$rule' >/dev/null 2>&1 || true; " +
                    "\$S firewall-cmd --remove-rich-rule='$rule' >/dev/null 2>&1 || true"
            }

            BlockMethod.ZALVOTIX ->
                error("ZalvoTix blocks go through its own command")

            BlockMethod.IPTABLES -> {
                val tool = if (v6) "ip6tables" else "iptables"
                // loop: a block applied twice still lifts completely, and a block
                // that is already gone is not an error
                "while \$S $tool -D INPUT -s '$ip' -j DROP -m comment --comment '$comment' 2>/dev/null; do :; done; " +
                    "if command -v netfilter-persistent >/dev/null 2>&1; then \$S netfilter-persistent save >/dev/null 2>&1 || true; fi"
            }

            BlockMethod.NFTABLES ->
                "\$S nft delete element inet lp_block ${if (v6) "block6" else "block4"} '{ $ip }' " +
                    "2>/dev/null || true"
        }
        // A sudo that refuses stops the script before any step, with its words on stderr and no "ok".
        // Past that there is no set -e, so every step runs even after a failure, and a block that is
        // already gone still ends in "ok".
        return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; sudo -n true || exit 1; fi\n" +
            "$cmd\n" +
            "echo ok\n"
    }

    /** Create the lp_block table and wire its drop rules once. Idempotent. */
    private fun nftEnsure(): String =
        "\$S nft add table inet lp_block; " +
            "\$S nft add set inet lp_block block4 '{ type ipv4_addr; flags interval,timeout; }'; " +
            "\$S nft add set inet lp_block block6 '{ type ipv6_addr; flags interval,timeout; }'; " +
            "\$S nft add chain inet lp_block input '{ type filter hook input priority -10; policy accept; }'; " +
            // hook rules are added once, not on every call
            "\$S nft list chain inet lp_block input | grep -q block4 || \$S nft add rule inet lp_block input ip saddr @block4 drop; " +
            "\$S nft list chain inet lp_block input | grep -q block6 || \$S nft add rule inet lp_block input ip6 saddr @block6 drop"

    /** Read-only dump for reconciliation: one script, every backend, one reply. */
    fun listScript(): String =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "\n" +
            "if command -v cscli >/dev/null 2>&1; then echo \"@@crowdsec\"; " +
            "\$S cscli decisions list -o json 2>/dev/null; echo; fi\n" +
            "if command -v ufw >/dev/null 2>&1; then echo \"@@ufw\"; \$S ufw status 2>/dev/null; fi\n" +
            "if command -v firewall-cmd >/dev/null 2>&1; then echo \"@@firewalld\"; " +
            "\$S firewall-cmd --list-rich-rules 2>/dev/null; fi\n" +
            "if command -v iptables >/dev/null 2>&1; then echo \"@@iptables\"; " +
            "\$S iptables -S INPUT 2>/dev/null; fi\n" +
            "if command -v ip6tables >/dev/null 2>&1; then echo \"@@ip6tables\"; " +
            "\$S ip6tables -S INPUT 2>/dev/null; fi\n" +
            "if command -v nft >/dev/null 2>&1; then echo \"@@nft\"; " +
            "\$S nft list table inet lp_block 2>/dev/null; fi\n" +
            "echo \"@@end\"\n"

    /**
     * Correlate the dump with our own comment tags. The dump is grouped on
     * @@-headers and each section is parsed on its own; unparseable rows are
     * skipped, not guessed at.
     */
    fun parseList(out: String): List<FoundBlock> {
        val found = ArrayList<FoundBlock>()
        var section = ""
        var buf = StringBuilder()

        // flush runs before each header and once at the end. Text before the first header has
        // section "" and is dropped.
        fun flush() {
            val text = buf.toString(); buf = StringBuilder()
            when (section) {
                "iptables", "ip6tables" -> {
                    for (l in text.lineSequence()) {
                        if (!l.contains("lp-block:")) continue
                        val id = Regex("lp-block:([A-Za-z0-9]+)").find(l)?.groupValues?.get(1)
                            ?: continue
                        val ip = Regex("-s (\\S+)").find(l)?.groupValues?.get(1)
                            ?.removeSuffix("/32")?.removeSuffix("/128") ?: continue
                        // Rows from iptables and ip6tables both map to IPTABLES, the same way
                        // apply chooses the tool from the address family.
                        found.add(FoundBlock(BlockMethod.IPTABLES, id, ip))
                    }
                }

                "ufw" -> for (l in text.lineSequence()) {
                    val id = Regex("lp-block:([A-Za-z0-9]+)").find(l)?.groupValues?.get(1)
                        ?: continue
                    // the target is the token right after DENY (or DENY IN)
                    val ip = Regex("DENY(?: IN)?\\s+(\\S+)").find(l)?.groupValues?.get(1)
                        ?.removeSuffix("(v6)") ?: continue
                    found.add(FoundBlock(BlockMethod.UFW, id, ip))
                }

                "nft" -> for (m in Regex(
                    "([0-9a-fA-F.:/]+)\\s+(?:timeout \\S+\\s+)?(?:expires \\S+\\s+)?comment \"lp-block:([A-Za-z0-9]+)\""
                ).findAll(text)) {
                    found.add(FoundBlock(BlockMethod.NFTABLES, m.groupValues[2], m.groupValues[1]))
                }

                // firewalld rich rules carry no comment, so these are listed without an id
                "firewalld" -> for (l in text.lineSequence()) {
                    val m = Regex("source address=\"([^\"]+)\"\\s+drop").find(l) ?: continue
                    // An empty id marks a rule that cannot be tied to a request.
                    found.add(FoundBlock(BlockMethod.FIREWALLD, "", m.groupValues[1]))
                }

                "crowdsec" -> {
                    // blocks carry our id in the reason field. Decisions are
                    // split apart on "{" and the address taken per piece, so a
                    // decision that has no "value" of its own can never borrow
                    // the address of a decision beside it.
                    val addr = Regex("\"value\"\\s*:\\s*\"([^\"]+)\"")
                    for (obj in text.split("{")) {
                        if (!obj.contains("lp-block:")) continue
                        val id = Regex("lp-block:([A-Za-z0-9]+)").find(obj)
                            ?.groupValues?.get(1) ?: continue
                        val ip = addr.find(obj)?.groupValues?.get(1) ?: continue
                        found.add(FoundBlock(BlockMethod.CROWDSEC, id, ip))
                    }
                }
            }
        }

        for (l in out.lineSequence()) {
            // Each "@@" line closes the section before it and names the next one.
            if (l.startsWith("@@")) {
                flush()
                section = l.substring(2).trim()
            } else buf.append(l).append('\n')
        }
        flush()
        return found
    }
}
