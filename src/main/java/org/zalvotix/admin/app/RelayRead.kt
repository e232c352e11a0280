/*
 * Turns command output from the server into the relay screen's data. view is the entry point: it
 * passes the reply through plainText, cuts it into @@-marked sections, and hands each section to
 * status, servers, codes or config. Each of those matches lines by regex and drops or zeroes
 * anything that doesn't fit. newCode reads a separate create reply, and no function keeps state
 * between calls.
 */
package org.zalvotix.admin.app

/** Reads `lp relay` output into the relay screen's data. */
object RelayRead {

    /** The relay status, or `null` when the output doesn't say it is running. */
    fun status(text: String): RelayStatus? {
        val plain = plainText(text)
        // The version is the text up to the first comma or closing parenthesis. Without this line
        // the whole status is null, even when the count lines are present.
        val shown = Regex("The relay is running \\(version ([^,)]+)[,)]").find(plain)
            ?: return null
        // Each count comes from its own search, so a missing or reworded line gives 0 for every
        // number it holds; a reply with no "Servers:" line shows 0 joined, 0 online, 0 paused and
        // room for 0.
        return RelayStatus(
            running = true,
            version = shown.groupValues[1],
            address = Regex("(?m)^Address:\\s*(\\S+)").find(plain)
                ?.groupValues?.get(1).orEmpty(),
            joined = groupInt(Regex("(?m)^Servers:\\s*(\\d+) joined, (\\d+) online, (\\d+) paused " +
                "\\(room for (\\d+)\\)").find(plain), 1),
            online = groupInt(Regex("(?m)^Servers:\\s*(\\d+) joined, (\\d+) online, (\\d+) paused " +
                "\\(room for (\\d+)\\)").find(plain), 2),
            paused = groupInt(Regex("(?m)^Servers:\\s*(\\d+) joined, (\\d+) online, (\\d+) paused " +
                "\\(room for (\\d+)\\)").find(plain), 3),
            room = groupInt(Regex("(?m)^Servers:\\s*(\\d+) joined, (\\d+) online, (\\d+) paused " +
                "\\(room for (\\d+)\\)").find(plain), 4),
            devices = groupInt(Regex("(?m)^Devices:\\s*(\\d+) using it now \\(up to (\\d+) " +
                "per server\\)").find(plain), 1),
            perServer = groupInt(Regex("(?m)^Devices:\\s*(\\d+) using it now \\(up to (\\d+) " +
                "per server\\)").find(plain), 2),
            openCodes = groupInt(Regex("(?m)^Codes:\\s*(\\d+) unused").find(plain), 1),
        )
    }

    /**
     * Group i of a match read as an Int; a missing match or a non-number gives 0.
     */
    private fun groupInt(m: MatchResult?, i: Int): Int =
        m?.groupValues?.get(i)?.toIntOrNull() ?: 0

    /** Servers the relay is serving. */
    fun servers(text: String): List<RelayServer> =
        plainText(text).lineSequence().mapNotNull { line ->
            Regex("^([0-9a-f]{16})\\s+(\\d+)\\s+(online|offline|paused)\\s+(\\d+)\\s+(\\S+)\\s*(.*)$")
                .find(line.trim())?.let {
                    // A line counts only when its first field is 16 lowercase hex characters, so
                    // header and blank lines fall out; everything after the since field becomes
                    // the label.
                    RelayServer(it.groupValues[1], it.groupValues[2].toInt(), it.groupValues[3],
                        it.groupValues[4].toInt(), it.groupValues[5], it.groupValues[6].trim())
                }
        }.toList()

    /** Codes someone has not used. */
    fun codes(text: String): List<RelayCode> =
        plainText(text).lineSequence().mapNotNull { line ->
            Regex("^([a-z2-7]{8})\\s+(\\S+)\\s*(.*)$").find(line.trim())
                ?.takeIf { it.groupValues[1] != "ID" }
                ?.let { RelayCode(it.groupValues[1], it.groupValues[2], it.groupValues[3].trim()) }
        }.toList()

    /** The settings, from the settings file. */
    fun config(text: String): RelayConfig? {
        val vals = HashMap<String, String>()
        for (line in text.lineSequence()) {
            // The value stops at whitespace or '#', which drops a trailing comment, and
            // surrounding quotes are then trimmed, so CFG_CONNECT_RATE_MBIT="50" # fast gives 50.
            // A later line with the same key overwrites an earlier one.
            val m = Regex("^CFG_CONNECT_(PUBLIC_HOST|MAX_SERVERS|MAX_DEVICES|RATE_MBIT)=([^\\s#]*)")
                .find(line.trim()) ?: continue
            vals[m.groupValues[1]] = m.groupValues[2].trim('"', '\'')
        }
        // With no recognised key there is no config at all, rather than one filled with defaults.
        if (vals.isEmpty()) return null
        // A key that is absent or not a number falls back to 100 servers, 64 devices and 25 Mbit;
        // the host falls back to empty.
        return RelayConfig(
            publicHost = vals["PUBLIC_HOST"].orEmpty(),
            maxServers = vals["MAX_SERVERS"]?.toIntOrNull() ?: 100,
            maxDevices = vals["MAX_DEVICES"]?.toIntOrNull() ?: 64,
            rateMbit = vals["RATE_MBIT"]?.toIntOrNull() ?: 25,
        )
    }

    private fun section(t: String, name: String): String =
        t.substringAfter("@@$name\n", "").substringBefore("@@")

    /** The whole screen, from one reply split into `@@` sections. */
    fun view(out: String): RelayView {
        val plain = plainText(out)
        // Only the status section decides whether there is a problem, but the lp-no-cli marker is
        // looked for anywhere in the reply.
        val status = status(section(plain, "status"))
        // A missing CLI on this server is told apart from a relay that didn't answer.
        val problem = if (status != null) null
        else if (plain.contains("lp-no-cli"))
            "ZalvoTix isn't on this server."
        else
            ("The relay didn't answer. It may be stopped or still starting.")
        return RelayView(
            status = status,
            servers = servers(section(plain, "servers")),
            codes = codes(section(plain, "codes")),
            config = config(section(plain, "config")),
            problem = problem,
        )
    }

    /** The join code a create printed, or `null` when there is none. */
    fun newCode(out: String): String? =
        Regex("Join code[^:]*:\\s*(lpc1-[A-Za-z0-9_-]+(@[A-Za-z0-9.:\\[\\]-]+)?)")
            .find(plainText(out))?.groupValues?.get(1)
}
