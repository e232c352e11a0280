package org.zalvotix.admin.server

/** Parses one authorized_keys line: leading options then a known key type. */
object AuthorizedKeys {

    const val STATUS_MARK = "libreadmin-status"
    const val MANAGED_MARK = "libreadmin-key" // matched as the next-to-last word of this app's key lines
    private val TYPES =
        Regex("(ssh-ed25519|ssh-rsa|ssh-dss|ecdsa-sha2-nistp(256|384|521)|sk-ssh-ed25519@openssh.com|sk-ecdsa-sha2-nistp256@openssh.com)")

    /** Non-blank, non-comment lines of an authorized_keys body. */
    fun lines(text: String): List<String> =
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toList()

    /** True if the authorized_keys [line] carries exactly the public key [pub] (type and body). */
    fun sameKey(line: String, pub: String): Boolean {
        val ours = Encrypt.keyLine(pub) ?: return false
        val theirs = body(line) ?: return false
        // Only type and body are compared; options and comment are ignored.
        return ours == "${type(line)} $theirs"
    }

    /** Shell script dropping this app's [host]-marked lines other than the key whose body is [keepBody]. */
    fun removeOldManaged(host: String, keepBody: String): String {
        // Host allows only letters, digits and hyphens, and the body only base64 characters, so
        // neither can close the single quotes around the awk variables.
        require(host.matches(Regex("[A-Za-z0-9-]{1,40}")) && keepBody.matches(Regex("[A-Za-z0-9+/=]+"))) { "not a host or key body" }
        // A missing file counts as success. The file is rewritten only if the filter changed it,
        // after a timestamped copy, and cat into it keeps its owner and mode.
        return "set -e; ak=\"\$HOME/.ssh/authorized_keys\"; [ -f \"\$ak\" ] || { echo LIBREADMIN_OK; exit 0; }; " +
            "awk -v m='$MANAGED_MARK' -v h='$host' -v k='$keepBody' 'NF >= 2 && \$(NF-1) == m && \$NF == h && index(\$0, k) == 0 { next } { print }' \"\$ak\" " +
            "> \"\$ak.libreadmin\"; if ! cmp -s \"\$ak\" \"\$ak.libreadmin\"; then " +
            "cp -p \"\$ak\" \"\$ak.libreadmin-bak.\$(date +%Y%m%d%H%M%S)\"; cat \"\$ak.libreadmin\" > \"\$ak\"; fi; rm -f \"\$ak.libreadmin\"; echo LIBREADMIN_OK"
    }

    /** The authorized_keys files of root, every home and the login itself, readable ones only. */
    private const val EACH_FILE = "for ak in /root/.ssh/authorized_keys /home/*/.ssh/authorized_keys \"\$HOME/.ssh/authorized_keys\"; do " +
        "[ -f \"\$ak\" ] && [ -r \"\$ak\" ] || continue; "

    /** Shell script taking every line that carries the key [body] out of each account's file, after a
     *  timestamped copy; prints "lp-left <file>" where the key is still there afterwards. */
    fun removeScript(body: String): String {
        require(body.matches(Regex("[A-Za-z0-9+/=]+"))) { "not a key body" }
        return "set +e; " + EACH_FILE + "grep -qF '$body' \"\$ak\" || continue; " +
            "cp -p \"\$ak\" \"\$ak.libreadmin-bak.\$(date +%Y%m%d%H%M%S)\"; grep -vF '$body' \"\$ak\" > \"\$ak.libreadmin\"; " +
            "cat \"\$ak.libreadmin\" > \"\$ak\"; rm -f \"\$ak.libreadmin\"; grep -qF '$body' \"\$ak\" && echo \"lp-left \$ak\"; " +
            "done; echo LIBREADMIN_OK"
    }

    /** Shell script dropping repeated identical lines from each account's file, after a timestamped
     *  copy; prints "lp-deduped <file>" for each file it changed. */
    fun dedupeScript(): String =
        "set +e; " + EACH_FILE + "awk '!seen[\$0]++' \"\$ak\" > \"\$ak.libreadmin\" || continue; " +
            "if ! cmp -s \"\$ak\" \"\$ak.libreadmin\"; then cp -p \"\$ak\" \"\$ak.libreadmin-bak.\$(date +%Y%m%d%H%M%S)\"; " +
            "cat \"\$ak.libreadmin\" > \"\$ak\" && echo \"lp-deduped \$ak\"; fi; rm -f \"\$ak.libreadmin\"; " +
            "done; echo LIBREADMIN_OK"

    fun isForcedCommand(line: String): Boolean {
        val l = line.trim()
        val t = TYPES.find(l) ?: return false
        // A type at offset 0 means the line has no options.
        if (t.range.first <= 0) return false
        return l.substring(0, t.range.first).contains(Regex("(^|,)command="))
    }

    fun isStatusKey(line: String): Boolean = line.contains(STATUS_MARK)

    /** Space/tab split that keeps a double-quoted run (spaces + escaped quotes) in one token. */
    private fun words(line: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder(); var q = false; val l = line.trim()
        var i = 0
        while (i < l.length) {
            val c = l[i]
            if (c == '\\' && q && i + 1 < l.length) { cur.append(c).append(l[i + 1]); i += 2; continue }
            if (c == '"') { q = !q; cur.append(c); i++; continue }
            if ((c == ' ' || c == '\t') && !q) { if (cur.isNotEmpty()) { out.add(cur.toString()); cur.setLength(0) }; i++; continue }
            cur.append(c); i++
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    private fun split(line: String): Triple<List<String>, String?, List<String>>? {
        val p = words(line); if (p.isEmpty()) return null
        var k = 0
        // Options must form one token, with quoted spaces staying inside it.
        if (!TYPES.matches(p[0])) { // not a bare key line -> skip the options (quote-aware)
            if (p.size > 1 && TYPES.matches(p[1])) k = 1 else return null
        }
        if (k + 1 >= p.size) return null
        // A non-base64 body yields null, but options and comment are still returned.
        val body = p[k + 1].takeIf { it.matches(Regex("[A-Za-z0-9+/=]+")) }
        return Triple(p.take(k), body, p.drop(k + 2))
    }
    fun body(line: String): String? = split(line)?.second
    /**
     * The type follows zero or one option token, so its index equals the option count.
     */
    fun type(line: String): String? { val s = split(line) ?: return null; return words(line)[s.first.size] } // token at the type's index
    fun comment(line: String): String = split(line)?.third?.joinToString(" ") ?: ""
    fun options(line: String): String = split(line)?.first?.joinToString(" ") ?: ""
}
