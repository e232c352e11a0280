package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.app.MoveCli.bool
import org.zalvotix.admin.app.MoveCli.list
import org.zalvotix.admin.app.MoveCli.long
import org.zalvotix.admin.app.MoveCli.obj
import org.zalvotix.admin.app.MoveCli.result
import org.zalvotix.admin.app.MoveCli.str

/**
 * Builds the command lines for the disk commands and reads their JSON answers.
 */
object DiskCli {
    /** The shape an item id must have before it goes onto the command line. */
    private val SAFE_ID = Regex("[a-z0-9][a-z0-9:_-]{0,63}")

    /** The one shape of a setting name allowed onto the command line. */
    private val SETTING = Regex("CFG_DISK_[A-Z_]{1,40}")

    val KEEP_CHOICES = listOf(3, 5, 10)

    /** The modes an item's setting may take. */
    val MODES: List<String> = listOf("same", "automatic", "manual", "off")

    /**
     * Ids are 1 to 64 characters and never start with "-", ":" or "_", so an id can never look
     * like an option.
     */
    fun safeId(id: String): Boolean = SAFE_ID.matches(id)

    fun usageArgs(): List<String> = listOf("disk", "usage", "--json", "--fresh")
    fun listArgs(): List<String> = listOf("disk", "clean", "--list", "--json")
    fun biggerArgs(): List<String> = listOf("disk", "clean", "--list", "--bigger", "--json")

    fun cleanArgs(id: String): List<String> = listOf("disk", "clean", id, "--json")

    fun autoArgs(on: Boolean): List<String> =
        listOf("config", "update", "CFG_DISK_AUTO_CLEAN=${if (on) "automatic" else "off"}")

    fun settingKey(k: String): Boolean = SETTING.matches(k)

    /**
     * Arguments to change one disk setting, or null when the key or the value
     * does not have the expected shape.
     */
    fun settingArgs(key: String, value: String): List<String>? =
        listOf("config", "update", "$key=$value").takeIf {
            // The value must be 1 to 12 lowercase letters or digits, so "manual" passes but
            // "Manual", "5 days" or "a=b" give null.
            settingKey(key) && Regex("[a-z0-9]{1,12}").matches(value)
        }

    fun usage(out: String): DiskUsage? {
        val r = result(out) ?: return null
        // The schema is matched by prefix, so any version under it is accepted.
        if (!str(r, "schema").startsWith("zalvotix.disk-usage/") || !bool(r, "ok")) return null
        val disk = obj(r, "disk") ?: return null
        val auto = obj(r, "auto")
        val total = long(disk, "totalBytes")
        if (total <= 0) return null
        return DiskUsage(
            totalBytes = total,
            usedBytes = long(disk, "usedBytes"),
            freeBytes = long(disk, "freeBytes"),
            usedPercent = long(disk, "usedPercent").toInt(),
            groups = list(r, "groups").map { g ->
                DiskGroup(
                    id = str(g, "id"),
                    title = str(g, "title").ifBlank { groupName(str(g, "id")) },
                    bytes = long(g, "bytes"),
                    parts = list(g, "parts").map {
                        // Parts are taken as given; unlike groups, a blank title gets no fallback.
                        DiskPart(str(it, "id"), str(it, "title"), long(it, "bytes"))
                    },
                )
            },
            autoOn = str(auto, "mode") == "automatic",
            autoPercent = long(auto, "percent").toInt().let { if (it in 1..99) it else 85 },
        )
    }

    /**
     * Unknown ids only get their first letter raised, so "media" reads "Media".
     */
    fun groupName(id: String): String = when (id) {
        "system" -> "System"
        "backups" -> "Backups"
        "logs" -> "Logs"
        "git" -> "Git"
        "images" -> "App images"
        else -> id.replaceFirstChar { it.uppercase() }
    }

    fun safeList(out: String): List<CleanItem>? {
        val r = result(out) ?: return null
        if (!bool(r, "ok") || !str(r, "schema").startsWith("zalvotix.disk-clean/")) return null
        // Items with an unsafe id or no positive size are dropped from the list, not just marked.
        return list(r, "items").map {
            CleanItem(str(it, "id"), str(it, "title"), str(it, "line"), long(it, "bytes"), str(it, "why"))
        }.filter { safeId(it.id) && it.bytes > 0 }
    }

    /**
     * The list of what takes the most room. An item can only be acted on when
     * the answer allows it and its id has the safe shape.
     */
    fun bigger(out: String): List<BiggerItem>? {
        val r = result(out) ?: return null
        if (!bool(r, "ok") || !str(r, "schema").startsWith("zalvotix.disk-clean/")) return null
        // Every item is kept here; one with an unsafe id still shows, but with canDo false.
        return list(r, "items").map {
            val retention = obj(it, "retention")
            BiggerItem(
                id = str(it, "id"),
                title = str(it, "title"),
                line = str(it, "line"),
                bytes = long(it, "bytes"),
                why = str(it, "why"),
                // Prefer the retention estimate; fall back to the item's own saving.
                savingBytes = long(retention, "estimatedSavingBytes").takeIf { b -> b > 0 }
                    ?: long(it, "savingBytes"),
                suggestedDaily = long(retention, "suggestedDaily").toInt(),
                hasCopyElsewhere = bool(it, "hasCopyElsewhere"),
                canDo = bool(it, "canDo") && safeId(str(it, "id")),
                blockedWhy = str(it, "blockedWhy"),
                auto = bool(it, "auto"),
                autoSetting = str(it, "autoSetting"),
                keepSetting = str(it, "keepSetting"),
                keepNewest = long(it, "keepNewest").toInt(),
                mode = str(it, "mode").takeIf { m -> m in MODES }
                    ?: if (bool(it, "auto")) "automatic" else "",
                setting = str(it, "setting").takeIf { m -> m in MODES } ?: "",
                keepUnit = str(it, "keepUnit"),
            )
        }
    }

    fun cleaned(out: String): List<CleanOne>? {
        val r = result(out) ?: return null
        // Either the exact schema or a "cleaned" field is enough, and "ok" is not checked here.
        if (str(r, "schema") != "zalvotix.disk-clean/1" && r["cleaned"] == null) return null
        return list(r, "cleaned").map { CleanOne(str(it, "id"), str(it, "status"), long(it, "freedBytes")) }
    }

    /** A readable size for a byte count; negative counts read as zero. */
    fun words(b: Long): String = bytesWords(b.coerceAtLeast(0))
}
