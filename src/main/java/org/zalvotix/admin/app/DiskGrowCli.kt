package org.zalvotix.admin.app

import org.zalvotix.admin.install.StepMode

// Pure mapping for disk grow: the CLI argument lists, reading the JSON reports,
// and turning raw sizes into words a family can act on.
object DiskGrowCli {
    fun statusArgs(): List<String> =
        listOf("system", "disk", "status", "--json")

    /**
     * Optional flags go after the base command in a fixed order. The passphrase itself never
     * appears in this list.
     */
    fun growArgs(
        withPassword: Boolean,
        skipBackup: Boolean = false,
        dryRun: Boolean = false,
    ): List<String> =
        listOf("system", "disk", "grow", "--json-progress") +
            (if (withPassword) listOf("--passphrase-stdin") else emptyList()) +
            (if (skipBackup) listOf("--skip-backup-check") else emptyList()) +
            (if (dryRun) listOf("--dry-run") else emptyList())

    fun modeArgs(m: StepMode): List<String> = listOf(
        "config",
        "update",
        "CFG_DISK_GROW=" + when (m) {
            // These words must match what stepMode reads back, or a saved mode comes back as AUTO.
            StepMode.AUTO -> "automatic"
            StepMode.CHECK -> "check"
            StepMode.MANUAL -> "manual"
        },
    )

    // CFG_DISK_GROW value → stepper mode. automatic is AUTO; anything unrecognised is
    // treated as the default.
    fun stepMode(word: String): StepMode = when (word) {
        "check" -> StepMode.CHECK
        "manual" -> StepMode.MANUAL
        else -> StepMode.AUTO
    }

    // Binary units: MB is 2^20 bytes, GB is 2^30 bytes.
    fun size(b: Long): String {
        val mb = b / 1_048_576.0
        val gb = b / 1_073_741_824.0
        return when {
            // Switches to GB at 1000 MB, so 1000 MB shows as "1.0 GB". Under 10 GB keeps one
            // decimal, e.g. 5368709120 bytes is "5.0 GB".
            mb < 1000 -> "%.0f MB".format(mb)
            gb < 10 -> "%.1f GB".format(gb)
            else -> "%.0f GB".format(gb)
        }
    }

    // "24 May 2026" from epoch seconds, via the epoch-days civil_from_days algorithm, in UTC.
    fun day(atSec: Long): String {
        val mon = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        // Day 0 is moved to 1 March of year 0, so leap day ends each year. floorDiv keeps negative
        // seconds on the right day. E.g. atSec 0 gives z 719468, era 4, doe 135080, yoe 369, doy
        // 306, mp 10, giving "1 Jan 1970".
        val z = Math.floorDiv(atSec, 86400L) + 719468
        val era = Math.floorDiv(z, 146097L)
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        var y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        // mp counts months from March, so mp 10 and 11 are Jan and Feb of the following calendar
        // year, hence the year bump below.
        val m = if (mp < 10) mp + 3 else mp - 9
        y += if (m <= 2) 1 else 0
        return "$d ${mon[(m - 1).toInt()]} $y"
    }

    // "uploads: 233 GB → 466 GB", the mount with its size before and after.
    fun words(mount: String, before: Long, after: Long): String =
        "$mount: ${size(before)} → ${size(after)}"

    // Accepts a zalvotix.disk-grow-status/ report with ok set; anything else is null.
    fun status(out: String): DiskGrowStatus? = with(MoveCli) {
        // Only the schema prefix is checked, so any suffix after the slash is accepted.
        val r = MoveCli.result(out)?.takeIf { str(it, "schema").startsWith("zalvotix.disk-grow-status/") && bool(it, "ok") } ?: return null
        val target = obj(r, "target")
        val backup = obj(r, "backup")
        // A last object with a blank state becomes null rather than an empty DiskGrowLast.
        val last = obj(r, "last")?.takeIf { str(it, "state").isNotBlank() }?.let {
            DiskGrowLast(
                state = str(it, "state"),
                why = str(it, "why"),
                mount = str(it, "mount"),
                at = long(it, "at"),
                beforeBytes = long(it, "beforeBytes"),
                afterBytes = long(it, "afterBytes"),
            )
        }
        DiskGrowStatus(
            mode = str(r, "mode"),
            state = str(r, "state"),
            why = str(r, "why"),
            mount = str(target, "mount"),
            fs = str(target, "fs"),
            unusedBytes = long(r, "unusedBytes"),
            gainBytes = long(r, "gainBytes"),
            needsPassword = bool(r, "needsPassword"),
            steps = list(r, "steps").map { str(it, "id") to str(it, "label") },
            backupRecent = bool(backup, "recent"),
            backupAgeDays = long(backup, "ageDays").toInt(),
            blocker = str(r, "blocker"),
            item = bool(r, "item"),
            itemWhy = str(r, "itemWhy"),
            last = last,
        )
    }

    // The "progress" lines only.
    fun events(out: String): List<DiskGrowEvent> = with(MoveCli) {
        // Every other event type is dropped.
        MoveCli.objects(out).filter { str(it, "event") == "progress" }
            .map { DiskGrowEvent(str(it, "step"), str(it, "status"), str(it, "message")) }
    }

    // The final result event; null when it carries no state.
    fun result(out: String): DiskGrowResult? = with(MoveCli) {
        // Only a missing state key yields null; a present but empty state still builds a result.
        val r = MoveCli.result(out)?.takeIf { it["state"] != null } ?: return null
        DiskGrowResult(
            state = str(r, "state"),
            why = str(r, "why"),
            // the mount can be at the top level or under target
            mount = str(r, "mount").ifBlank { str(obj(r, "target"), "mount") },
            beforeBytes = long(r, "beforeBytes"),
            afterBytes = long(r, "afterBytes"),
            failedStep = str(r, "failedStep"),
        )
    }

    // The line shown when a grow could not run, mapped to what a family should do
    // rather than the raw CLI token.
    fun plainWhy(r: DiskGrowResult): String = when (r.state) {
        "needs_password" -> "The encrypted disk needs its password to be made bigger."
        "wrong_password" -> "That disk password didn't open the encrypted disk. Nothing was changed."
        "no_backup" -> r.why.ifBlank { "Back up first, then use the new space." }
        "busy" -> "Another disk change is running. Try again in a minute."
        else -> r.why.ifBlank { "The disk could not be grown." }
    }
}
