package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.caps.BlockMethod
import org.zalvotix.admin.caps.FoundBlock
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.vpn.Cidr

/**
 * Parsing and wording for the block list.
 */
object Blocks {
    /** Minimum ZalvoTix version for block methods, with its UI text. */
    const val NEEDS = "0.10.59"
    const val NEEDS_TEXT = "Needs ZalvoTix 0.10.59"

    /** Minimum ZalvoTix version for blocking by free text, with its UI text. */
    const val NEEDS_BLOCK = "0.10.60"
    const val NEEDS_BLOCK_TEXT = "Needs ZalvoTix 0.10.60"

    /**
     * Method from the block JSON (`method`). Unknown values are null.
     */
    fun methodOf(m: String): BlockMethod? = when (m.lowercase()) {
        "zalvotix", "lp" -> BlockMethod.ZALVOTIX
        "firewalld" -> BlockMethod.FIREWALLD
        "crowdsec" -> BlockMethod.CROWDSEC
        "nftables", "nft" -> BlockMethod.NFTABLES
        "iptables" -> BlockMethod.IPTABLES
        "ufw" -> BlockMethod.UFW
        else -> null
    }

    /** The `method` field of a JSON answer; null when missing or unknown. */
    fun parseMethod(out: String): BlockMethod? {
        val o = LpCli.json(out) ?: return null
        return (o["method"] as? JsonPrimitive)?.contentOrNull?.let { methodOf(it) }
    }

    /**
     * Found blocks, given as a bare JSON array or as the first array inside
     * a JSON object. Null when unreadable.
     */
    fun parseMine(out: String): List<FoundBlock>? {
        fun JsonElement?.s(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        val s = out.indexOf('[')
        val e = out.lastIndexOf(']')
        val obj = out.indexOf('{')
        // An array is read directly only when its '[' comes before any '{'. Otherwise the input is
        // treated as an object, so {"blocks":[...]} uses its first array-valued field.
        val row = if (s in 0..<e && (obj < 0 || s < obj)) {
            runCatching { appJson.parseToJsonElement(out.substring(s, e + 1)) as? JsonArray }.getOrNull()
                ?: return null
        } else {
            LpCli.json(out)?.values?.firstOrNull { it is JsonArray } as? JsonArray ?: return null
        }
        return row.mapNotNull { it as? JsonObject }.mapNotNull { b ->
            val addr = b["address"].s() ?: return@mapNotNull null
            // Entries without a string address are dropped. A missing or unknown method defaults
            // to ZALVOTIX.
            FoundBlock(
                method = methodOf(b["method"].s().orEmpty()) ?: BlockMethod.ZALVOTIX,
                id = b["id"].s().orEmpty(),
                address = addr,
                reason = b["reason"].s().orEmpty()
            )
        }
    }

    /**
     * Parse of the block answer: the error text, an empty string when the
     * answer names an address or id, or null when it is unreadable.
     */
    fun parseBlockAnswer(out: String): String? {
        val o = LpCli.json(out) ?: return null
        (o["error"] as? JsonPrimitive)?.contentOrNull?.let { return it }
        // An error field wins even when address or id is also present.
        if (o["address"] == null && o["id"] == null) return null
        return ""
    }

    /**
     * Marks the blocks that cover one of [mine] and sorts them first, then
     * local before community, then the latest end first.
     */
    fun order(list: List<Block>, mine: Collection<String>): List<Block> =
        list.onEach { b -> b.mightBeYou = mine.any { covers(b.address, it) } }
            .sortedWith(compareByDescending<Block> { it.mightBeYou }
                .thenBy { it.community }.thenByDescending { it.endsMs ?: 0L })

    fun clientIp(sshClient: String): String? {
        // Keeps the first space-separated field. It returns null unless that field parses as a
        // Cidr.
        val ip = sshClient.trim().substringBefore(' ')
        return if (Cidr.parse(ip) != null) ip else null
    }

    /**
     * "Ending now" / "Ends in 23 hours" / "Ends in 12 days"; without an
     * end: "No end set".
     */
    fun ends(b: Block, now: Long): String = endsText(b.endsMs, now)

    /**
     * Variant without a [Block]: same phrasing and thresholds.
     */
    fun endsText(endMs: Long?, now: Long, none: String = "No end set"): String {
        val end = endMs ?: return none
        // Hours are truncated toward zero. 47h59m reads "47 hours" and 48h reads "2 days".
        val h = (end - now) / 3_600_000L
        return when {
            end <= now -> "Ending now"
            h < 1 -> "Ends in under an hour"
            h < 48 -> "Ends in ${plural(h.toInt(), "hour")}"
            else -> "Ends in ${plural((h / 24).toInt(), "day")}"
        }
    }

    /** "Started N ago", or "Start not known" without a start. */
    fun started(b: Block, now: Long): String {
        val s = b.startedMs ?: return "Start not known"
        // A start in the future gives a negative h and reads "Started just now".
        val h = (now - s) / 3_600_000L
        return when {
            h < 1 -> "Started just now"
            h < 48 -> "Started ${plural(h.toInt(), "hour")} ago"
            else -> "Started ${plural((h / 24).toInt(), "day")} ago"
        }
    }

    /**
     * Unblock answer: ok without an error, the removed count, whether the
     * address was allowed, and the error text.
     */
    class Unblock(val ok: Boolean, val removed: Int, val allowed: Boolean, val error: String?)

    fun parseUnblock(out: String): Unblock? {
        val o = LpCli.json(out) ?: return null
        /**
         * An answer with neither address nor error is unreadable, not a success with zero removed.
         */
        if (o["address"] == null && o["error"] == null) return null
        return Unblock(
            ok = o["error"] == null,
            removed = (o["removed"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0,
            allowed = (o["allowed"] as? JsonPrimitive)?.booleanOrNull == true,
            error = (o["error"] as? JsonPrimitive)?.contentOrNull
        )
    }

    fun covers(block: String, ip: String): Boolean {
        // A block that does not parse as a Cidr matches only the identical string.
        val b = Cidr.parse(block) ?: return block == ip
        val i = Cidr.parse(ip) ?: return false
        // The ip's whole range must lie inside the block, so a wider ip range is not covered.
        return b.base <= i.base && i.last <= b.last
    }

    /**
     * cscli JSON output: flatten the per-alert decision arrays, read the
     * own marker (lp-block:<id>) from the scenario and map the duration to
     * a fixed end instant from [now]. Null means unreadable; "null" (no
     * decisions) is an empty, complete list.
     */
    fun parseCscli(out: String, now: Long): BlockList? {
        fun JsonElement?.s(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        val text = out.trim()
        // The literal "null" is checked before the empty test because it is cscli's answer for no
        // decisions, not a failure.
        if (text == "null") return BlockList(emptyList(), canUnblock = true)
        if (text.isEmpty()) return null
        val s = text.indexOf('[')
        val e = text.lastIndexOf(']')
        if (s < 0 || e <= s) return null
        val types = runCatching {
            appJson.parseToJsonElement(text.substring(s, e + 1)) as? JsonArray
        }.getOrNull() ?: return null
        // An entry without a decisions array counts as one decision itself.
        val decisions = types.mapNotNull { it as? JsonObject }.flatMap { t ->
            (t["decisions"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: listOf(t)
        }
        val list = decisions.mapNotNull { d ->
            val ip = d["value"].s() ?: return@mapNotNull null
            val scen = d["scenario"].s().orEmpty()
            // Only the alphanumeric id is kept. "lp-block:ab12 crowdsecurity/ssh-bf" gives id
            // "ab12" and reason "ssh bf".
            val lp = Regex("lp-block:([A-Za-z0-9]+)").find(scen)?.groupValues?.get(1).orEmpty()
            val reason = scen.replace(Regex("lp-block:[A-Za-z0-9]+\\s*"), "")
                .substringAfterLast('/').replace('-', ' ').trim().ifBlank { "Blocked" }
            val origin = d["origin"].s().orEmpty()
            // Both the CAPI and lists origins count as community.
            Block(ip, reason, community = origin == "CAPI" || origin == "lists",
                startedMs = null, endsMs = durationMs(d["duration"].s())?.let { now + it },
                id = lp)
        }
        return BlockList(list, canUnblock = true)
    }

    /** cscli duration (hours, minutes and seconds parts) in ms. */
    private fun durationMs(d: String?): Long? {
        if (d.isNullOrBlank()) return null
        val h = Regex("(\\d+)h").find(d)?.groupValues?.get(1)?.toLong() ?: 0L
        // The lookahead keeps "500ms" from being read as 500 minutes.
        val m = Regex("(\\d+)m(?!s)").find(d)?.groupValues?.get(1)?.toLong() ?: 0L
        // Fractions are dropped. "1h2m3.5s" gives (3600 + 120 + 3) * 1000 = 3723000 ms.
        val s = Regex("(\\d+)(?:\\.\\d+)?s").find(d)?.groupValues?.get(1)?.toLong() ?: 0L
        return (h * 3600 + m * 60 + s) * 1000
    }

    fun parse(out: String): BlockList? {
        fun JsonElement?.s(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        val root = LpCli.json(out) ?: return null
        val decisions = (root["decisions"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: return null
        // Complete only when every decision carries address and origin_kind.
        val complete = decisions.all { it["address"].s() != null && it["origin_kind"].s() != null }
        val list = decisions.mapNotNull { b ->
            val addr = b["address"].s() ?: b["value"].s() ?: return@mapNotNull null
            val reason = b["reason"].s() ?: b["scenario"].s()?.substringAfterLast('/')?.replace('-', ' ')
                ?: "Blocked"
            // Fall back to origin: CAPI is community, anything else local.
            val kind = b["origin_kind"].s() ?: if (b["origin"].s() == "CAPI") "community" else "local"
            Block(
                address = addr, reason = reason,
                community = kind == "community",
                startedMs = Iso.parse(b["started"].s()),
                endsMs = Iso.parse(b["ends"].s() ?: b["until"].s())
            )
        }
        return BlockList(list, complete)
    }
}
