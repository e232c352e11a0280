package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.model.appJson

/**
 * ZalvoTix-version handshake and script builders for the `zalvotix` CLI.
 * The CLI is only run with whitelisted words; reads need LP >= [NEEDS].
 */
object LpCli {
    /** Minimum ZalvoTix version for the CLI reads. */
    const val NEEDS = "0.10.58"
    /** Message shown when the ZalvoTix version is too old. */
    const val NEEDS_TEXT = "Needs ZalvoTix 0.10.58"

    /** Marker printed when `zalvotix` is not found — lets the caller tell "too old"
     *  apart from "CLI not installed". */
    const val NO_CLI = "lp-no-cli"

    /** Core rule: only "plain words" — ASCII letters, digits, and `._:=/+@-`. */
    private val PLAIN = Regex("[A-Za-z0-9._:=/+@-]+")

    /** Flag with a value list — `--fields=disk,cpu` (comma-separated parts). */
    private val FLAG_LIST = Regex("--[a-z-]+=[A-Za-z0-9._-]+(,[A-Za-z0-9._-]+)*")

    /** `--reason='free text'`: a single-quoted phrase of `[\p{L}\p{N} .,_-]`. */
    private val FLAG_TEXT = Regex("--[a-z-]+='[\\p{L}\\p{N} .,_-]*'")

    /** Wraps a free-text phrase so it reaches the CLI as ONE argv entry:
     *  `--title='Notes backup failed'`. Only letters, digits and ` .,_-` are kept, so an
     *  apostrophe in the phrase is dropped, and [max] caps the length. Trimmed; may be empty. */
    fun quoted(text: String, max: Int = 60): String {
        val safe = text.filter { it.isLetterOrDigit() || it in " .,_-" }.trim().take(max)
        return "'$safe'"
    }

    /** `--flag='free text'` — [flag] names trusted by the caller. */
    fun flagText(flag: String, text: String, max: Int = 60): String = "--$flag=${quoted(text, max)}"

    /** A plain word that does not start with `-` (service names, tokens). */
    fun plainValue(word: String): Boolean = PLAIN.matches(word) && !word.startsWith("-")

    /**
     * The bare quoted form must be at least 2 characters, so a lone `'` is rejected. Its content
     * set matches [quoted], so `quoted("")`, which gives `''`, still passes.
     */
    private fun okWord(w: String): Boolean = plain(w) ||
        w.matches(FLAG_LIST) || w.matches(FLAG_TEXT) ||
        (w.length >= 2 && w.startsWith("'") && w.endsWith("'") &&
            w.substring(1, w.length - 1).all { it.isLetterOrDigit() || it in " .,_-" })

    /** [plain] is the plain-word check; [okWord] extends it with flags and quoted free text.
     *  [script] refuses anything outside that set. */
    fun plain(word: String): Boolean = word.matches(PLAIN)

    fun script(words: Array<String>, timeoutSec: Int = 60): String {
        // This throws IllegalArgumentException for an empty array or for any word that fails
        // [okWord].
        require(words.isNotEmpty() && words.all(::okWord)) { "not plain words" }
        val cmd = words.joinToString(" ")
        return buildString {
            // Fixed PATH and C locale so `zalvotix` and the tools resolve the same way everywhere.
            append(
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
                    "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n",
            )
            // Locate the CLI; if it is missing, print the marker and exit 127.
            append("lp=$(command -v zalvotix) || { echo $NO_CLI; exit 127; }\n")
            // CHECK_USER in the zalvotix script names the account the CLI runs as.
            append("mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n")
            // Switch to that account (runuser as root, otherwise sudo -n), unless we already are it.
            append(
                "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then\n" +
                    "  if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout $timeoutSec zalvotix $cmd </dev/null; " +
                    "else sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout $timeoutSec zalvotix $cmd </dev/null; fi\n",
            )
            // LP_NO_BANNER=1 keeps the CLI banner out of the parsed output.
            append("else LP_NO_BANNER=1 timeout $timeoutSec zalvotix $cmd </dev/null; fi\n")
        }
    }

    /** Like [script], but feeds [input] on stdin: `printf '%s' "$in" | zalvotix …`. The input is
     *  single-quoted into a shell variable, so it can contain `;`, pipes, backticks and `$(...)`
     *  without becoming a command. */
    fun scriptWithInput(input: String, words: Array<String>, timeoutSec: Int = 60): String {
        require(words.isNotEmpty() && words.all(::okWord)) { "not plain words" }
        val cmd = words.joinToString(" ")
        return buildString {
            append(
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
                    "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n",
            )
            append("lp=\$(command -v zalvotix) || { echo $NO_CLI; exit 127; }\n")
            // If there is no CHECK_USER line, `mgr` is empty and the CLI runs as the current user.
            append("mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n")
            // Each `'` becomes `'\''`, which closes the quote, adds an escaped quote and reopens
            // it. For example, `it's` turns into `'it'\''s'`, so the shell sees no unquoted text
            // in the input.
            val q = "'" + input.replace("'", "'\\''") + "'"
            append("in=$q\n")
            append(
                "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then\n" +
                    "  if [ \"\$(id -u)\" = 0 ]; then printf '%s' \"\$in\" | runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout $timeoutSec zalvotix $cmd; " +
                    "else printf '%s' \"\$in\" | sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout $timeoutSec zalvotix $cmd; fi\n",
            )
            // `printf '%s'` adds no trailing newline, so stdin gets exactly [input].
            append("else printf '%s' \"\$in\" | LP_NO_BANNER=1 timeout $timeoutSec zalvotix $cmd; fi\n")
        }
    }

    /**
     * At least one character must follow the prefix, so `CFG_` alone is rejected.
     */
    private val SETTING_KEY = Regex("CFG_[A-Z0-9_]{1,80}")

    /** Whitelisted setting name: `CFG_` followed by up to 80 of `[A-Z0-9_]`. */
    fun settingKey(key: String): Boolean = key.matches(SETTING_KEY)

    /**
     * Writes exactly ONE setting via `zalvotix config update KEY=value`.
     * The value must be 1–300 characters without control characters; `%` and `|` are
     * percent-encoded, then the value is single-quoted into a shell variable.
     */
    fun scriptSetConfig(key: String, value: String, timeoutSec: Int = 90): String {
        require(settingKey(key)) { "not a setting name" }
        // A value that is empty, longer than 300 characters or contains a control character such
        // as a newline throws IllegalArgumentException.
        require(value.isNotEmpty() && value.length <= 300 && value.none(Char::isISOControl)) { "not a plain value" }
        // Percent-encode `%` first, then `|`.
        val escaped = value.replace("%", "%25").replace("|", "%7C")
        // This uses the same `'\''` quoting as [scriptWithInput] and runs after percent-encoding,
        // so the encoding never sees the escape sequences.
        val assignment = escaped.replace("'", "'\\''")
        val q = "'" + assignment + "'"
        return buildString {
            append(
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
                    "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n",
            )
            append("lp=\$(command -v zalvotix) || { echo $NO_CLI; exit 127; }\n")
            append("mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n")
            append("v=$q\n")
            append(
                "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then\n" +
                    "  if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout $timeoutSec zalvotix config update \"$key=\$v\" </dev/null; " +
                    "else sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout $timeoutSec zalvotix config update \"$key=\$v\" </dev/null; fi\n",
            )
            // The key is left unquoted because [settingKey] allows only `CFG_[A-Z0-9_]`. The
            // double quotes keep `KEY=value` one argument even when the value has spaces.
            append("else LP_NO_BANNER=1 timeout $timeoutSec zalvotix config update \"$key=\$v\" </dev/null; fi\n")
        }
    }

    /** Takes the text from the first `{` to the last `}` of the output; it must parse as ONE
     *  JSON object, otherwise the result is null. */
    fun json(out: String): JsonObject? {
        val s = out.indexOf('{')
        val e = out.lastIndexOf('}')
        // This returns null when there is no `{`, or when no `}` follows it.
        if (s < 0 || e <= s) return null
        // Parse errors and non-object JSON such as an array both give null. For example, `log
        // {"a":1} done` yields `{"a":1}`, but two objects on one line span both and fail.
        return runCatching { appJson.parseToJsonElement(out.substring(s, e + 1)) as? JsonObject }.getOrElse { null }
    }

    /** `{"schema":"queue.v1"}` → `queue.v1`; absent/other → `""`. */
    fun schemaOf(o: JsonObject?): String = (o?.get("schema") as? JsonPrimitive)?.contentOrNull ?: ""

    /** Splits `"0.10.58-77770"` → `[0,10,58]`; non-numeric parts count as 0. */
    private fun parts(s: String): List<Int> =
        s.trim().removePrefix("v").substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }

    /** `have >= need`. `null` (version unknown) → false. */
    fun atLeast(have: String?, need: String = NEEDS): Boolean {
        val h = have ?: return false; val n = parts(need); val hp = parts(h)
        // Missing parts count as 0, so `0.10` equals `0.10.0`. For example, `0.10.60-3` becomes
        // `[0,10,60]` against `[0,10,58]`, and the third part decides the result, giving true.
        val size = maxOf(hp.size, n.size)
        for (i in 0 until size) {
            val d = (hp.getOrElse(i) { 0 }).compareTo(n.getOrElse(i) { 0 })
            if (d != 0) return d > 0
        }
        // Equal versions satisfy the check.
        return true
    }
}
