package org.zalvotix.admin.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Helpers for the migration wire protocol: turning move args into a shell script and
 * parsing the JSON lines the CLI emits.
 */
internal object MoveCli {
    /** POSIX single-quote s for a singly-quoted heredoc-free shell string. */
    fun quote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /** Build the remote script running `zalvotix <args…>` with the same root/PATH handling as other ops; [input], if any, is piped on stdin. */
    fun script(args: List<String>, timeoutSec: Int, input: String? = null): String {
        // Every argument must be a non-empty single line.
        require(args.isNotEmpty() && args.none { it.isEmpty() || '\n' in it }) { "bad move arguments" }
        // Arguments made only of these characters go through bare; anything else is single-quoted,
        // so "a b" becomes 'a b'.
        val argText = args.joinToString(" ") { if (it.matches(Regex("[A-Za-z0-9._:=/+@,-]+"))) it else quote(it) }
        val b = StringBuilder()
        b.append("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n")
        // S stays empty for root or when sudo would need a password, and -n keeps sudo from ever
        // prompting.
        b.append("if [ \"\$(id -u)\" = 0 ]; then S=\"\"; elif sudo -n true 2>/dev/null; then S=\"sudo -n\"; else S=\"\"; fi\n")
        b.append("command -v zalvotix >/dev/null 2>&1 || { echo lp-no-cli; exit 127; }\n")
        // The input is piped into the timed command with one trailing newline added.
        if (input != null) b.append("printf '%s\\n' ").append(quote(input)).append(" | ")
        b.append("timeout ").append(timeoutSec)
            .append(" \$S env LP_NO_BANNER=1 zalvotix ").append(argText)
        // With no input, the CLI reads an immediate end of file instead of the session's stdin.
        if (input == null) b.append(" </dev/null")
        b.append("\n")
        return b.toString()
    }

    /** Plain-shell runner with the same PATH/root setup, without the CLI-presence check. */
    fun plain(body: String): String =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; elif sudo -n true 2>/dev/null; then S=\"sudo -n\"; else S=\"\"; fi\n" +
            body + "\n"

    /** Parse every JSON-object line; `event != null` marks progress, `event == null` the single result. */
    fun objects(out: String): List<JsonObject> =
        out.lineSequence().map { it.trim() }.filter { it.startsWith("{") }
            .mapNotNull { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }.toList()

    class Progress(val step: String, val app: String, val bytesDone: Long, val bytesTotal: Long, val message: String)

    fun progress(o: JsonObject): Progress? {
        // Any other event, or a result object, returns null.
        if (o["event"]?.jsonPrimitive?.contentOrNull != "progress") return null
        fun s(k: String) = o[k]?.jsonPrimitive?.contentOrNull.orEmpty()
        // Missing or non-integer counts read as 0.
        fun n(k: String) = o[k]?.jsonPrimitive?.longOrNull ?: 0L
        return Progress(s("step"), s("app"), n("bytesDone"), n("bytesTotal"), s("message"))
    }

    /** The final result object: the last object without an `event` field, or the whole output parsed as one. */
    fun result(out: String): JsonObject? =
        objects(out).lastOrNull { it["event"] == null } ?: whole(out)

    /**
     * Fallback for output that isn't one object per line: parses the span from the first '{' to
     * the last '}', and returns null when either brace is missing or '}' comes first.
     */
    fun whole(out: String): JsonObject? {
        val i = out.indexOf('{'); val j = out.lastIndexOf('}')
        if (i < 0 || j <= i) return null
        return runCatching { Json.parseToJsonElement(out.substring(i, j + 1)).jsonObject }.getOrNull()
    }

    /**
     * These readers never throw on an absent key or a null object; they yield an empty string, 0,
     * false, an empty list or null instead.
     */
    fun str(o: JsonObject?, k: String): String = o?.get(k)?.jsonPrimitive?.contentOrNull.orEmpty()
    fun long(o: JsonObject?, k: String): Long = o?.get(k)?.jsonPrimitive?.longOrNull ?: 0L
    fun bool(o: JsonObject?, k: String): Boolean = o?.get(k)?.jsonPrimitive?.booleanOrNull == true
    fun list(o: JsonObject?, k: String): List<JsonObject> =
        (o?.get(k) as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
    fun strings(o: JsonObject?, k: String): List<String> =
        (o?.get(k) as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
    fun obj(o: JsonObject?, k: String): JsonObject? = o?.get(k) as? JsonObject
    /**
     * A missing or blank error field gives the fallback text.
     */
    fun error(o: JsonObject?, fallback: String): String = str(o, "error").ifBlank { fallback }
}
