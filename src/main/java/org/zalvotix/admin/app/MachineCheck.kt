package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.health.LpCli

/** What `lp check` reported, read back from its JSON output. */
class MachineCheck(
    val ok: Boolean,
    val pass: Int,
    val warn: Int,
    val fail: Int,
    val lines: List<MachineLine>,
) {
    companion object {
        /** The markers around the report in the output. */
        const val BEGIN = "---lp-check-begin---"
        const val END = "---lp-check-end---"

        /**
         * The report out of the rest of the output. Without both markers the whole
         * output is read. Null when there is no report or it has no checks.
         */
        fun parse(out: String): MachineCheck? {
            val s = out.indexOf(BEGIN)
            val e = out.indexOf(END)
            // END must come after BEGIN. Otherwise the whole output is parsed.
            val body = if (s >= 0 && e > s) out.substring(s + BEGIN.length, e) else out
            val j = LpCli.json(body) ?: return null
            val summary = j["summary"] as? JsonObject
            val checks = (j["checks"] as? JsonArray)
                ?.mapNotNull { it as? JsonObject }
                ?.map {
                    MachineLine(
                        id = it.str("id"),
                        group = it.str("group"),
                        status = it.str("status"),
                        title = it.str("title"),
                        message = it.str("message"),
                        fix = it.str("fix"),
                    )
                } ?: emptyList()
            // A report with no checks is null even if it has a summary.
            if (checks.isEmpty()) return null
            return MachineCheck(
                ok = (j["ok"] as? JsonPrimitive)?.booleanOrNull ?: (summary.int("fail") == 0),
                pass = summary.int("pass"),
                warn = summary.int("warn"),
                fail = summary.int("fail"),
                lines = checks,
            )
        }

        /**
         * A missing, non-numeric or absent-object value reads as 0.
         */
        private fun JsonObject?.int(k: String) = (this?.get(k) as? JsonPrimitive)?.intOrNull ?: 0
        /**
         * A missing or JSON null value reads as "".
         */
        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
    }

    /** The answer to put at the top. */
    val title: String get() = when {
        fail > 0 -> "Something stops the install"
        warn > 0 -> "Fit, with ${if (warn == 1) "one thing" else "$warn things"} to know"
        else -> "This machine is ready"
    }

    val line: String get() = when {
        fail > 0 -> "Fix what is marked below, then check again. Nothing was changed."
        warn > 0 -> "ZalvoTix can be installed. The notes below are things to know, not blockers."
        else -> "Memory, disk, network and ports all look fine. Nothing was changed."
    }
}
