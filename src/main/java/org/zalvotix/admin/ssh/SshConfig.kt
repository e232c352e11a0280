package org.zalvotix.admin.ssh

/**
 * Parser for the subset of `~/.ssh/config` this app cares about: `Host` blocks
 * and the directives it acts on (HostName, Port, User, ProxyJump,
 * IdentityFile, UserKnownHostsFile, HostKeyAlias). Wildcard-named blocks
 * (`Host *`, `Host *.internal`) are parsed but never surface in results.
 */
object SshConfig {

    /**
     * Parses [text] into concrete [SshHost]s. `Include` directives are expanded
     * through the [include] resolver, which maps a raw path token as written in
     * the config to the included files' text (or an empty list if unreadable or
     * absent); the default resolver expands nothing.
     * [depth] caps Include recursion at 8 so a cyclic `Include` can't loop forever.
     */
    fun parse(
        text: String,
        include: (String) -> List<String> = { emptyList() },
        depth: Int = 0,
    ): List<SshHost> {
        val hosts = ArrayList<SshHost>()
        var names: List<String>? = null // current Host block; null = global directives
        val props = HashMap<String, String>()

        fun flush() {
            val n = names ?: return
            // Names with '*', '?' or '!' never become aliases; if none remain, the block's
            // directives are consumed but emit nothing.
            val concrete = n.filterNot { it.contains('*') || it.contains('?') || it.contains('!') }
            if (concrete.isNotEmpty()) {
                // A non-numeric Port becomes null, and a ProxyJump of "none" in any case means no
                // jump.
                hosts += SshHost(
                    names = concrete,
                    hostName = props["hostname"],
                    port = props["port"]?.toIntOrNull(),
                    user = props["user"],
                    identityFile = props["identityfile"],
                    proxyJump = props["proxyjump"]?.takeIf { !it.equals("none", ignoreCase = true) },
                    knownHostsFile = props["userknownhostsfile"],
                    hostKeyAlias = props["hostkeyalias"],
                )
            }
            // Clearing here stops a Match block, whose names are empty, from inheriting the
            // previous block's settings.
            names = null
            props.clear()
        }

        for (rawLine in text.lines()) {
            val line = stripComment(rawLine).trim()
            if (line.isEmpty()) continue
            val (k, v) = splitKeyValue(line)
            when (k) {
                "host" -> { flush(); names = tokens(v) }
                "match" -> { flush(); names = emptyList() } // unsupported; skip its directives
                "include" -> {
                    // Included files are parsed on their own; the current
                    // block's state is kept so directives after this Include
                    // still apply to it.
                    if (depth < 8) {
                        val savedNames = names
                        val savedProps = HashMap(props)
                        for (path in tokens(v)) {
                            for (fileText in include(path)) {
                                // Included hosts are appended before the enclosing block is
                                // flushed, so they come first and win in resolve() and
                                // candidates().
                                hosts += parse(fileText, include, depth + 1)
                            }
                        }
                        names = savedNames
                        props.clear()
                        props.putAll(savedProps)
                    }
                }
                else -> {
                    // Only the first value of a key counts. Directives outside any
                    // block (names == null) are ignored; wildcard blocks still store
                    // theirs, but flush() never emits them.
                    if (names != null && k !in props) props[k] = v.trim().trim('"')
                }
            }
        }
        // The last block has no following Host line to flush it.
        flush()
        return hosts
    }

    /** Find a parsed host by exact alias (one of its `names`). */
    fun resolve(hosts: List<SshHost>, alias: String): SshHost? =
        hosts.firstOrNull { alias in it.names }

    fun candidates(hosts: List<SshHost>): List<SshCandidate> {
        val twinnedPrimary = HashSet<SshHost>()
        val result = ArrayList<SshCandidate>()

        // Pair plain hosts with their "<host>-unlock" twin, if both exist.
        for (h in hosts) {
            val twin = findTwin(hosts, h) ?: continue
            twinnedPrimary += twin
        }

        val seen = HashSet<String>()
        for (h in hosts) {
            // Any host found as another host's unlock twin is left out here; it still appears as
            // the twin of that host's candidate.
            if (h in twinnedPrimary) continue // an unlock twin is only reached through its primary host
            // The first block claiming an alias wins, so a later block sharing any name with it is
            // dropped whole.
            if (h.names.any { it in seen }) continue
            seen += h.names
            result += SshCandidate(h.primary, h, findTwin(hosts, h))
        }
        return result
    }

    /** Find a `<host>-unlock` host whose names contain `<any-of-host's-names>` + "-unlock". */
    private fun findTwin(hosts: List<SshHost>, host: SshHost): SshHost? {
        for (other in hosts) {
            // Without this, "Host db db-unlock" would pair with itself.
            if (other === host) continue
            for (n in host.names) {
                if (n + "-unlock" in other.names) return other
            }
        }
        return null
    }

    /** ssh_config allows whitespace and/or `=` between key and value. */
    private fun splitKeyValue(line: String): Pair<String, String> {
        var i = 0
        while (i < line.length && !line[i].isWhitespace() && line[i] != '=') i++
        val key = line.substring(0, i).lowercase()
        var rest = line.substring(i).trimStart()
        // "Port 22", "Port=22" and "Port = 22" all yield ("port", "22").
        if (rest.startsWith("=")) rest = rest.substring(1).trimStart()
        return key to rest
    }

    /** Whitespace-split keeping quoted segments together. */
    private fun tokens(s: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var inQuotes = false
        for (c in s) {
            when {
                // Quote characters are dropped: `"a b" c` gives ["a b", "c"].
                c == '"' -> inQuotes = !inQuotes
                c.isWhitespace() && !inQuotes -> {
                    if (cur.isNotEmpty()) { out += cur.toString(); cur.clear() }
                }
                else -> cur.append(c)
            }
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }

    /** Strip trailing ` # comment`, but not a `#` inside a quoted token. */
    private fun stripComment(line: String): String {
        var inQuotes = false
        for (i in line.indices) {
            val c = line[i]
            if (c == '"') inQuotes = !inQuotes
            // '#' only starts a comment at line start or after whitespace, so "Host a#b" keeps
            // "a#b".
            if (c == '#' && !inQuotes && (i == 0 || line[i - 1].isWhitespace())) {
                return line.substring(0, i)
            }
        }
        return line
    }
}
