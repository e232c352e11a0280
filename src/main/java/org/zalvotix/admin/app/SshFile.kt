package org.zalvotix.admin.app

import kotlin.random.Random
import org.zalvotix.admin.server.Encrypt

/**
 * The `config.d/lp-<id>.conf` this app writes, and the rules for the names it
 * writes into it. Pure (no Android, no shell).
 */
object SshFile {

    /** Appears as a `#` comment inside every file we write. */
    const val MARK = "# Managed by ZalvoTix"

    /**
     * Allows 1 to 63 characters: a lowercase letter or digit first, then letters, digits or
     * hyphens. A trailing hyphen is rejected separately in valid.
     */
    private val NAME = Regex("[a-z0-9][a-z0-9-]{0,62}")

    /**
     * Every word is lowercase ASCII, so generated names always match NAME.
     */
    private val ADJ = listOf(
        "amber", "brisk", "calm", "clear", "copper", "crisp", "dawn", "deep", "easy", "fern",
        "frost", "gold", "green", "iron", "jade", "keen", "lunar", "maple", "misty", "noble",
        "north", "oak", "pine", "quiet", "rapid", "river", "silver", "solar", "steady", "swift",
        "tidal", "violet",
    )
    private val NOUN = listOf(
        "badger", "beacon", "cedar", "comet", "falcon", "fjord", "harbor", "heron", "island",
        "kestrel", "lantern", "lark", "meadow", "otter", "owl", "peak", "pebble", "quarry",
        "raven", "ridge", "robin", "summit", "thistle", "tower", "valley", "willow", "wren",
    )

    fun path(home: String, serverId: String): String =
        "$home/.ssh/config.d/lp-$serverId.conf"

    /** One `Host` entry as read from a file, and as written back. */
    data class Block(val names: List<String>, val body: List<String>)

    /** Every complete `Host` entry in a file, in order. Lines before the first
     *  Host and `#` comments are not kept. */
    fun blocks(text: String): List<Block> {
        val out = ArrayList<Block>()
        var names: List<String>? = null
        var body = ArrayList<String>()
        for (raw in text.lines()) {
            val line = raw.trim()
            // A bare "Host" with nothing after it is not a header. The keyword is matched
            // case-insensitively.
            if (line.startsWith("Host ", ignoreCase = true) ||
                line.startsWith("Host\t", ignoreCase = true)
            ) {
                // Trailing blanks belong to the gap before the next Host.
                names?.let { out += Block(it, body.dropLastWhile { line -> line.isBlank() }) }
                // substring(5) drops "Host" and its separator, so "Host a  b" gives names [a, b].
                names = line.substring(5).trim().split(Regex("\\s+")).filter { it.isNotBlank() }
                body = ArrayList()
            } else if (names != null && line.isNotEmpty() && !line.startsWith("#")) {
                // Lines were trimmed above, so every kept line is re-indented with two spaces.
                body += "  " + line
            }
        }
        names?.let { out += Block(it, body) }
        return out
    }

    /** [blocks] as a `config.d` file. Blocks with no name are not re-emitted. */
    fun render(serverName: String, serverId: String, blocks: List<Block>): String = buildString {
        // Only letters, digits, space and "._-" survive, capped at 80 characters. This stops a
        // newline in the name from ending the comment line and injecting config.
        val safeName = serverName.filter { it.isLetterOrDigit() || it in " ._-" }.take(80)
        val safeId = serverId.filter { it.isLetterOrDigit() || it in "-_" }
        append("$MARK for \"$safeName\" (server ${safeId.take(40)}).\n")
        append("# Change these names in the app (SSH names): this file is rewritten from there. Your own Host blocks elsewhere are never touched.\n")
        for (b in blocks) {
            // Writing this block would emit a bare "Host " line.
            if (b.names.isEmpty()) continue
            append("\nHost ").append(b.names.joinToString(" ")).append('\n')
            for (line in b.body) append(line).append('\n')
        }
    }

    /** [body] with every HostName pointed at [hostName], and HostKeyAlias kept
     *  on [alias] (null removes it). The first existing HostName's place wins,
     *  every other HostName/HostKeyAlias is dropped. */
    fun withRoute(body: List<String>, hostName: String, alias: String?): List<String> {
        val out = ArrayList<String>()
        var wroteHostName = false
        for (line in body) {
            // The directive is the first space-separated word, lowercased, so "HOSTNAME x" is also
            // matched.
            when (line.trim().substringBefore(' ').lowercase()) {
                "hostname" -> if (!wroteHostName) {
                    out += "  HostName $hostName"
                    // The alias goes directly under the HostName it belongs to.
                    if (alias != null) out += "  HostKeyAlias $alias"
                    wroteHostName = true
                }
                "hostkeyalias" -> { /* ours now, once, after HostName */ }
                else -> out += line
            }
        }
        if (!wroteHostName) {
            // When there is no HostName yet, the pair goes at the top of the body.
            out.add(0, "  HostName $hostName")
            if (alias != null) out.add(1, "  HostKeyAlias $alias")
        }
        return out
    }

    /** The IP an entry points at, or null. */
    fun hostNameOf(body: List<String>): String? =
        body.firstOrNull { it.trim().startsWith("HostName ", ignoreCase = true) }
            ?.trim()?.substring("HostName ".length)?.trim()

    /** The `IdentityFile` an entry offers its own key through, or null. */
    fun identityOf(body: List<String>): String? =
        body.firstOrNull { it.trim().startsWith("IdentityFile ", ignoreCase = true) }
            ?.trim()?.substring("IdentityFile ".length)?.trim()

    /**
     * [body] with its `IdentityFile`/`IdentitiesOnly` set to [file] (single,
     * right after `User` when there is one), or with them removed when [file]
     * is null. Anything else the user wrote is left alone.
     */
    fun withIdentity(body: List<String>, file: String?): List<String> {
        // Both directives are removed everywhere, so at most one pair remains afterwards.
        val kept = body.filterNot {
            val d = it.trim().lowercase()
            d.startsWith("identityfile ") || d.startsWith("identitiesonly ")
        }
        if (file == null) return kept
        // Inserts after the first User line, or appends when there is none. For example, [User a,
        // Port 2] becomes [User a, IdentityFile, IdentitiesOnly, Port 2].
        val at = kept.indexOfFirst { it.trim().startsWith("User ", ignoreCase = true) }
            .let { if (it < 0) kept.size else it + 1 }
        return kept.take(at) + listOf("  IdentityFile $file", "  IdentitiesOnly yes") + kept.drop(at)
    }

    /** True for a name allowed on a Host line; does NOT say it is free. */
    fun valid(name: String): Boolean = NAME.matches(name) && !name.endsWith("-")

    fun slug(name: String): String = Encrypt.hostnameFor(name)

    /** A pronounceable name in the `brisk-otter-42` shape, not in [taken]. */
    fun generated(taken: Set<String>, random: Random = Random.Default): String {
        repeat(200) {
            // 32 adjectives × 27 nouns × 90 numbers (10..99) gives 77,760 candidates.
            val candidate = "${ADJ.random(random)}-${NOUN.random(random)}-${random.nextInt(10, 100)}"
            if (candidate !in taken) return candidate
        }
        // Reached only after 200 misses.
        return "server-${random.nextInt(1000, 10000)}"
    }

    /** A `zalvotix-xxxx` name not in [taken]. */
    fun defaultName(taken: Set<String>, random: Random = Random.Default): String {
        repeat(200) {
            val rand = java.lang.StringBuilder()
            // 36^4 = 1,679,616 possible four-character suffixes.
            for (i in 1..4) rand.append("abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)])
            val candidate = "zalvotix-$rand"
            if (candidate !in taken) return candidate
        }
        // nextInt's upper bound is exclusive, so this yields 10000..99998.
        return "zalvotix-${random.nextInt(10_000, 99_999)}"
    }
}
