package org.zalvotix.admin.app

/** The plain text of tool output, with colour codes and cursor moves stripped. */
fun plainText(s: String): String = s.replace(Regex("""\u001B\[[0-9;]*[A-Za-z]"""), "")

/** The exit code a command reported, read from the last "marker=N" it printed. */
fun markedRc(out: String, marker: String): Int? =
    Regex("""$marker=(\d+)""").findAll(out).lastOrNull()?.groupValues?.get(1)?.toInt()
