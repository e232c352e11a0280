package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.health.LpCli

/** The host side of a login move.
 *  `lp app tool` prints `Step i of n: <label>` progress lines and a schema result object. */
object VaultMoveCli {
    /**
     * Result objects must carry this exact schema value to count as answers.
     */
    const val SCHEMA = "zalvotix.vaultmove/1"
    private val ANSI = Regex("\u001b\\[[0-9;?]*[A-Za-z]")
    /**
     * Matched with find rather than a full match, so text before "Step" is allowed.
     */
    private val STEP = Regex("""Step (\d+) of (\d+): (.+)""")

    /** The move direction for [app], or null when the app has no move tool. */
    fun directionOf(app: String): MoveDirection? = when (app) {
        "vaultwarden" -> MoveDirection("vaultwarden", "move_to_librevault",
            "Vaultwarden", "LibreVault server", "librevault")
        "librevault" -> MoveDirection("librevault", "move_to_vaultwarden",
            "LibreVault server", "Vaultwarden", "vaultwarden")
        else -> null
    }

    /** The tool invocation with stderr merged into stdout. */
    fun script(direction: MoveDirection, timeoutSec: Int = 3600): String =
        "exec 2>&1\n" + LpCli.script(arrayOf("app", "tool", direction.appId, direction.toolId,
            "--json"), timeoutSec)

    fun clean(line: String): String = ANSI.replace(line, "").trim()

    /** `Step i of n: label` → (i, n, label), or null for any other line. */
    fun step(line: String): Triple<Int, Int, String>? {
        // The line is cleaned first, so coloured progress lines still parse.
        val m = STEP.find(clean(line)) ?: return null
        return Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].trim())
    }

    /** The last result object in [out] carrying [SCHEMA], or null. */
    fun answer(out: String): JsonObject? =
        MoveCli.objects(out).lastOrNull { MoveCli.str(it, "schema") == SCHEMA }

    /** The host lacks the move tool or has no CLI at all. */
    fun tooOld(out: String): Boolean =
        "has no tool" in out || "lp-no-cli" in out || "Invalid app command" in out
}
