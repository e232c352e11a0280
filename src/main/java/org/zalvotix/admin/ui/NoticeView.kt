package org.zalvotix.admin.ui

import org.zalvotix.admin.oneapp.NoticeItem

/**
 * Turns a raw notice into a short, readable view: a plain title, the version
 * change, the image and the detail rows.
 *
 * Pure parsing, nothing fetched, nothing guessed beyond what is in the text.
 * If it cannot recognise a pattern it keeps the original line.
 */
class NoticeView(
    /** Plain, short, updated / failed / backup style title. */
    val title: String,
    /** Version being replaced, when the notice names one. */
    val from: String?,
    /** Version now running. */
    val to: String?,
    /** True when the text says the checks passed and nothing failed. */
    val checked: Boolean,
    /** Image reference found in the text, without any digest. */
    val image: String?,
    /** Detail rows to show, label to value. */
    val details: List<Pair<String, String>>,
    /** True when the notice reports a problem. */
    val failed: Boolean = false,
    /** Check names the text lists, empty when none are stated. */
    val checks: List<String> = emptyList(),
    /** The message lines that add something beyond the title, or null. */
    val news: String? = null,
) {
    val versionChip: String?
        get() = to?.let { t -> from?.let { it + "" + t } ?: t }

    companion object {
        private val ARROW = Regex("")
        private val FROM_TO = Regex("", RegexOption.IGNORE_CASE)
        private val UPDATED_TO = Regex("""\b(?:updated|update|upgraded)\s+to\s+([^\s,;()]+)""", RegexOption.IGNORE_CASE)
        private val IMAGE = Regex("")
        private val VERSIONISH = Regex("")
        private val CHECKED = Regex("""\b(?:verified|checks?\s+passed|passed\s+(?:its|the)\s+checks?|checked)\b""", RegexOption.IGNORE_CASE)
        // "...checks passed (healthy and serving)." / "...: web, health".
        private val CHECK_LIST = Regex("""(?:checks?\s+passed|verified)\s*(?::|\()\s*([a-z ,]+?)\s*(?:\)|\.|$)""", RegexOption.IGNORE_CASE)

        /** The version token, or null when it is just an image name. */
        fun versionOf(token: String): String? {
            val t = token.trim().trim(*charArrayOf())
            // A digest (":...@sha256:...") replaces the tag, drop it before deciding.
            val base = t.substringBefore('@')
            // docker.io/library/jellyfin/jellyfin:10.11.8, the tag is the version.
            val last = if (':' in base) base.substringAfterLast(':') else base.substringAfterLast('/')
            // Otherwise it is an image name and the notice has no from/to specifics.
            if (!VERSIONISH.matches(last)) return null
            return if (last.any { it.isDigit() } || last == "latest") last else null
        }

        fun of(n: NoticeItem): NoticeView {
            val all = listOf(n.title, n.body) + n.details.map { it.second }
            var from: String? = null
            var to: String? = null
            for (t in all) {
                ARROW.find(t)?.let { m ->
                    val f = versionOf(m.groupValues[1])
                    val tv = versionOf(m.groupValues[2])
                    if (tv != null) { from = f; to = tv }
                }
                if (to != null) break
                // A from/to pair, or "updated to 2.1", gives a real version change too.
                FROM_TO.find(t)?.let { m ->
                    val f = versionOf(m.groupValues[1])
                    val tv = versionOf(m.groupValues[2])
                    if (tv != null) { from = f; to = tv }
                }
                if (to != null) break
                UPDATED_TO.find(t)?.let { m -> versionOf(m.groupValues[1])?.let { to = it } }
                if (to != null) break
            }
            var image: String? = null
            for (t in all) {
                IMAGE.findAll(t).lastOrNull()?.value?.let { image = it.substringBefore('@').trimEnd(*charArrayOf()) }
                if (image != null) break
            }
            // Any failure word anywhere in the text marks the notice as failed.
            val engineDown = Regex("\\b(?:failed|couldn't|could not|rolled back|unhealthy)\\b", RegexOption.IGNORE_CASE).containsMatchIn(all.joinToString(" "))
            val failed = engineDown
            // "verified", "checks passed", "checked", anywhere in the text.
            val checked = !failed && all.any { CHECKED.containsMatchIn(it) }
            val title = shortTitle(n)
            return NoticeView(title, from, to, checked, image, details(n, image), failed, checks(all), news(n, title, from, to, failed))
        }

        /** The check names listed after "checks passed" / "verified", lowercase, or empty when none are stated. */
        fun checks(all: List<String>): List<String> {
            for (t in all) {
                val m = CHECK_LIST.findAll(t).lastOrNull() ?: continue
                var names = m.groupValues[1].split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
                // A single entry may still hold several names.
                if (names.size == 1) names = names[0].split(*charArrayOf()).filter { it.isNotBlank() }
                if (names.isNotEmpty() && names.size <= 6) return names.map { it.lowercase() }.distinct()
            }
            return emptyList()
        }

        /**
         * The message lines that say something beyond the title, app name and versions,
         * with image references shortened to their versions. Null when nothing is left.
         */
        fun news(n: NoticeItem, title: String, from: String?, to: String?, failed: Boolean): String? {
            // The message is the body unless that is empty, in which case it may sit in the detail rows.
            val body = n.body.trim().ifBlank {
                n.details.firstOrNull {
                    it.first.equals("Message", true) || it.first.equals("Reason", true) || it.first.equals("Error", true)
                }?.second?.trim().orEmpty()
            }
            if (body.isBlank()) return null
            val words = (title.split(*charArrayOf()) + n.title.split(*charArrayOf()) + n.appName.split(*charArrayOf()) +
                listOfNotNull(from, to) + listOf("", "the", "", "", "and", "", "", "from", "", "was", "were", "has",
                "been", "finished", "completed", "complete", "done", "verified", "moved", "checks", "check", "checked",
                "passed", "upgrade", "upgraded", "update", "updated", "backup", "backups", "backed", "", "apps", "app",
                "all", "", "successfully", "running", "health", "web", "page", "liveness", "image", "", "->")).map { w ->
                w.lowercase().trim(*charArrayOf())
            }.filter { it.isNotBlank() }.toSet()
            // A line is kept when at least one of its words is not known, not a version and not a bare number.
            val kept = Regex("").split(body).map { it.trim() }.filter { line ->
                Regex("").split(IMAGE.replace(line.lowercase(), " "))
                    .map { it.trim(*charArrayOf()) }
                    .filter { it.isNotBlank() }
                    .any { w -> w !in words && versionOf(w) == null && !Regex("").matches(w) && w.any { c -> !c.isDigit() } }
            }
            return kept.map { line -> IMAGE.replace(line) { m -> versionOf(m.value) ?: m.value } }
                .joinToString(" ").trim()
                .takeUnless { it.isBlank() }
                ?.replaceFirstChar { it.uppercase() }
                ?.take(300)
        }

        /** A plain, short title of at most 60 characters. */
        fun shortTitle(n: NoticeItem): String {
            val raw = tidy(n.title.trim())
            // Already a plain failure title: keep it as it is.
            if (raw.contains(Regex("""\b(?:failed|rolled back)$""", RegexOption.IGNORE_CASE)) && !ARROW.containsMatchIn(raw) && '/' !in raw) return raw.take(60)
            val m = Regex("""^(.*?\b(?:updated|upgraded|update))\b""", RegexOption.IGNORE_CASE).find(raw)
            var t = m?.groupValues?.get(1)?.trim() ?: raw
            // A head that is an image reference, or missing, is replaced by the app name.
            val head = t.substringBeforeLast(' ', "")
            if (m != null && ('/' in head || ':' in head || head.isBlank())) {
                val app = n.appName.ifBlank { AppNames.of(head.substringAfterLast('/').substringBefore(':')) }
                if (app.isNotBlank()) t = "$app ${t.substringAfterLast(' ')}"
            }
            var out = t
            // A line without an update verb is cut at the arrow.
            if (m == null && ARROW.containsMatchIn(raw)) {
                val lhs = raw.substringBefore(ARROW.find(raw)!!.value).trim()
                out = if (lhs.isNotBlank()) lhs else raw
                out = out.removeSuffix(":").trim()
            }
            return out.take(60)
        }

        /** Rewrites engine log-speak as a short sentence. */
        fun tidy(t: String): String {
            val gr = { g: String -> g.replace("", " ").trim() }
            val inst = Regex("""^(?:upgrade|update) of (.+?) (?:completed|finished|done)\.?$""", RegexOption.IGNORE_CASE).find(t)
            if (inst != null) return "${gr(inst.groupValues[1])} updated"
            val fail = Regex("""^(?:upgrade|update) of (.+?) failed\.?$""", RegexOption.IGNORE_CASE).find(t)
            if (fail != null) return "${gr(fail.groupValues[1])} update failed"
            val bak = Regex("""^backup of (.+?) (failed|completed|finished)\.?$""", RegexOption.IGNORE_CASE).find(t)
            if (bak != null) return gr(bak.groupValues[1]) + if (bak.groupValues[2].equals("failed", true)) " backup failed" else " backed up"
            val app = Regex("""^(.+?) (?:is|was|has been) (updated|upgraded)\.?$""", RegexOption.IGNORE_CASE).find(t)
            if (app != null) return "${gr(app.groupValues[1])} updated"
            // "backups finished: <list>" leads with the list itself.
            val fin = Regex("""^backups? (?:finished|completed|done)\s*:\s*(.+)$""", RegexOption.IGNORE_CASE).find(t)
            if (fin != null) { val g = fin.groupValues[1].trim(); return g.replaceFirstChar { it.uppercase() } }
            return t
        }

        private fun details(n: NoticeItem, image: String?): List<Pair<String, String>> {
            val out = mutableListOf<Pair<String, String>>()
            // An Image row only when no detail already shows it.
            if (image != null && n.details.none { image in it.second }) out += "Image" to image
            out += n.details
            // The body as a Message row, unless a detail already carries it.
            if (n.body.isNotBlank() && n.details.none { it.second == n.body }) out += "Message" to n.body
            // The full title only when it is long or the short form differs from it.
            if (n.title.length > 60 || tidy(n.title.trim()) != shortTitle(n)) out += "Full title" to n.title
            return out
        }

        /** "Today 14:18", "Yesterday 14:18", or the day and month with the time. */
        fun time(iso: String, nowMs: Long): String {
            val m = Regex("").find(iso) ?: return ""
            val (y, mo, d, h, mi) = m.destructured
            val dayNum = epochDay(y.toInt(), mo.toInt(), d.toInt())
            val today = Math.floorDiv(nowMs, 86_400_000L)
            val clock = "$h:$mi"
            return when (today - dayNum) {
                0L -> "Today $clock"
                1L -> "Yesterday $clock"
                else -> "${d.toInt()} ${listOf("", "", "", "", "", "", "", "", "", "", "", "")[(mo.toInt()).coerceIn(1, 12) - 1]} $clock"
            }
        }

        // Days since 1970-01-01 for a calendar date.
        private fun epochDay(y: Int, mo: Int, d: Int): Long {
            val yy = if (mo <= 2) y - 1 else y
            val era = (if (yy >= 0) yy else yy - 399) / 400
            val yoe = yy - era * 400
            val doy = (153 * (mo + (if (mo > 2) -3 else 9)) + 2) / 5 + d - 1
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            return era * 146097L + doe - 719468L
        }
    }
}
