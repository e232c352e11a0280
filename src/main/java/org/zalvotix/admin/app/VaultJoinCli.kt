package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.health.LpCli
import java.util.Locale

/** Scripts for the librevault join tool and parsers for their JSON output. */
object VaultJoinCli {
    /**
     * answer only takes objects carrying this schema.
     */
    const val SCHEMA = "zalvotix.vaultjoin/1"
    const val STATUS_SCHEMA = "zalvotix.vaultjoin-status/1"
    const val APP = "librevault"

    /** Asks the tool for the join status, as JSON. */
    fun statusScript(): String = "exec 2>&1\n" + LpCli.script(arrayOf("app", "tool", APP, "join_status", "--json"), 60)

    /** Runs the join, as JSON; the timeout defaults to an hour. */
    fun joinScript(timeoutSec: Int = 3600): String = "exec 2>&1\n" + LpCli.script(arrayOf("app", "tool", APP, "join_vaults", "--json"), timeoutSec)

    /** The last status object in [out], or null when there is none. */
    fun status(out: String): VaultJoinStatus? {
        // The last match wins, so earlier status objects in the same output are ignored.
        val o = MoveCli.objects(out).lastOrNull { MoveCli.str(it, "schema") == STATUS_SCHEMA } ?: return null
        val vw = MoveCli.obj(o, "vaultwarden")
        val acct = MoveCli.obj(o, "account")
        // A missing or non-numeric count gives null, not zero; no email gives an empty string.
        return VaultJoinStatus(
            MoveCli.str(o, "state"),
            MoveCli.str(o, "reason"),
            MoveCli.strings(vw, "emails").firstOrNull().orEmpty(),
            statusNum(vw, "accounts"),
            statusNum(vw, "items"),
            // Locale.ROOT so the fold does not depend on the device language.
            MoveCli.str(acct, "email").trim().lowercase(Locale.ROOT),
            MoveCli.str(acct, "source")
        )
    }

    /**
     * Only unquoted whole numbers within Int range count; "5" as a string or 3.5 gives null.
     */
    private fun statusNum(obj: JsonObject?, key: String): Int? =
        (obj?.get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()

    /** The last join result object in [out], or null. */
    fun answer(out: String): JsonObject? =
        MoveCli.objects(out).lastOrNull { MoveCli.str(it, "schema") == SCHEMA }
}
