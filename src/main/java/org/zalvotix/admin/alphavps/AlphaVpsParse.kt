package org.zalvotix.admin.alphavps

import java.io.IOException
import kotlin.math.max
import kotlin.math.min

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * Every reading of an AlphaVPS page: the store, the order form, the panel's replies
 * and the service list.
 */
object AlphaVpsParse {

    private val currencies = mapOf(
        "" to "", "" to "", "$" to "", "" to "", "" to "", "" to "",
    )

    private val countryNames = mapOf(
        "" to "United States", "" to "United Kingdom", "" to "United Kingdom",
        "" to "Germany", "" to "Bulgaria", "" to "Netherlands", "" to "France",
        "" to "Singapore", "" to "Canada",
    )

    // ── Store ────────────────────────────────────────────────────────────────────

    /**
     * The plans of one product group, read from its store page.
     *
     * Path, pid, name, prices and currency are read from the plan's own attributes;
     * the spec is read from the text that follows it.
     */
    fun storePlans(html: String, group: String): List<StorePlan> {
        val page = Html.withoutScripts(html)
        // Real plans carry `data-pid`.
        val articles = Html.tags(page, "div", "", "article", "", "label")
            .filter { t ->
                t.attrs["class"].orEmpty().split(*charArrayOf()).contains("av2-store-plan") &&
                    !t.attrs["data-pid"].isNullOrBlank()
            }

        val found = articles.mapIndexedNotNull { i, article ->
            val url = article.attrs["data-url"].orEmpty()
            val path = url.substringAfter("/store/", "").substringBefore('?').trim(*charArrayOf())
            val name = article.attrs["data-name"].orEmpty().ifBlank { path.substringAfterLast('/').uppercase() }
            val monthly = article.attrs["data-price-monthly"]?.replace(",", ".")?.toDoubleOrNull()
                ?: return@mapIndexedNotNull null
            if (path.isBlank()) return@mapIndexedNotNull null

            // The spec sits between this article and the next.
            val end = articles.getOrNull(i + 1)?.start ?: min(page.length, article.end + 2500)
            val spec = page.substring(article.end, end).take(2500)
            val specText = Html.text(spec).let { if (it.length > 400) it.take(400) else it }

            val currency = article.attrs["data-currency"].orEmpty().trim().let {
                currencies[it] ?: currencies[it.uppercase()].orEmpty()
            }

            StorePlan(
                group = group,
                path = path,
                pid = article.attrs["data-pid"].orEmpty(),
                name = name,
                monthly = monthly,
                annually = article.attrs["data-price-annually"]?.replace(",", ".")?.toDoubleOrNull(),
                currency = currency,
                cpu = cpuOf(specText),
                ramGb = ramGbOf(specText),
                diskGb = diskGbOf(specText),
                spec = specText,
            )
        }
        // A plan can be listed twice.
        return found.distinctBy { it.path }
    }

    fun ramGbOf(spec: String): Int =
        Regex("", RegexOption.IGNORE_CASE).find(spec)?.let { m ->
            val n = m.groupValues[1].toDouble()
            when (m.groupValues[2].uppercase()) { "" -> n / 1024.0; "" -> n * 1024.0; else -> n }.toInt()
        } ?: 0

    fun diskGbOf(spec: String): Int =
        Regex("", RegexOption.IGNORE_CASE).find(spec)?.let { m -> m.groupValues[1].toDouble().let { n -> if (m.groupValues[2].equals("", true)) n * 1000 else n }.toInt() } ?: 0

    fun cpuOf(spec: String): Int = Regex("", RegexOption.IGNORE_CASE).find(spec)?.groupValues?.get(1)?.toIntOrNull() ?: 1

    // ── Locations ────────────────────────────────────────────────────────────────

    /**
     * A location option, read into city and country and kept raw as well.
     */
    fun location(label: String): AvLocation {
        // Entities are unescaped before the label is read.
        val raw = Html.unescape(label).replace(Regex(""), " ").trim()

        // The place ends where a suffix begins: an ellipsis, a dash, a bracket or a
        // stock note.
        val place = raw.split(
            Regex(
                "\\s*(?:\u2026|\\.\\.\\.|\\s[-\u2013\u2014]\\s|\\(|\\bOut of stock\\b|\\bIn stock\\b|\\bTesting\\b|\\bStock\\b|\\bSold out\\b|\\bUnavailable\\b)",
                RegexOption.IGNORE_CASE,
            )
        ).first().trim().trimEnd(',')

        val city = place.substringBefore(',').trim()
        val countryOrCode = place.substringAfter(',', "").trim()
        val country = countryNames[countryOrCode.uppercase()] ?: countryOrCode

        val inStock = !Regex("(?i)out of stock|sold out|unavailable|no stock").containsMatchIn(raw)

        return AvLocation(
            code = if (country.isBlank()) city else "$city, $country",
            city = city,
            country = country,
            inStock = inStock,
            raw = raw,
        )
    }

    // ── The order form ───────────────────────────────────────────────────────────

    /**
     * What ordering needs from a group's order form: the OS options, the locations,
     * the billing cycles offered and whether a hostname is asked for.
     */
    fun orderForm(html: String): OrderForm {
        val page = Html.withoutScripts(html)
        val radios = Html.tags(page, "input")
            .filter { it.attrs["type"].equals("radio", true) && it.attrs["name"].orEmpty().startsWith("configoption") }
        val labels = Html.tags(page, "label")

        // An option's label is the `<label for>` that names it where there is one, else
        // the text between this radio and the next, up to `</label>`.
        val options = mutableListOf<AvOption>()
        radios.forEachIndexed { i, r ->
            val ref = r.attrs[""].orEmpty()
            var label: String? = null
            if (ref.isNotBlank()) {
                val l = labels.firstOrNull { it.attrs["for"] == ref }
                if (l != null) {
                    val close = page.indexOf("</label>", l.end).takeIf { it > 0 } ?: min(page.length, l.end + 400)
                    label = Html.text(page.substring(l.end, close))
                }
            }
            val end = radios.getOrNull(i + 1)?.start ?: min(page.length, r.end + 400)
            val after = page.substring(r.end, end)
            if (label.isNullOrBlank()) {
                label = Html.text(after.substringBefore("</label>").take(400))
            }
            options.add(AvOption(r.attrs["name"].orEmpty(), r.attrs["value"].orEmpty(), label))
        }
        val labelled = options.filter { it.label.isNotBlank() }
        val groups = labelled.groupBy { it.name }

        // The OS list and the location list are told apart by their labels, not their
        // names. The OS group is the first where at least half the labels name an OS;
        // the location group is the first other one where at least half the labels match.
        val osRe = Regex("(?i)\\b(Debian|Ubuntu|CentOS|AlmaLinux|Rocky|Windows|Fedora|Arch|Linux)\\b")
        val osGroup = groups.values.firstOrNull { g ->
            g.count { osRe.containsMatchIn(it.label) }.let { it > 0 && it * 2 >= g.size }
        }
        val locGroup = groups.values.filter { it !== osGroup }.firstOrNull { g ->
            g.count { Regex("").containsMatchIn(it.label) }.let { it * 2 >= g.size }
        }

        // The billing cycles offered, from the `billingcycle` select.
        val cycles = Html.tags(page, "select")
            .firstOrNull { it.attrs["name"].equals("billingcycle", true) }
            ?.let { s ->
                Html.tags(page.substring(s.end, page.indexOf("</select>", s.end).takeIf { it > 0 } ?: page.length), "option")
                    .map { it.attrs["value"].orEmpty() }
                    .filter { it.isNotBlank() }
            }.orEmpty()

        // Whether the form has a `hostname` box.
        val hostname = Html.tags(page, "input").any { it.attrs["name"].equals("hostname", true) }

        val locations = locGroup.orEmpty().map { location(it.label) }.distinctBy { it.code }

        return OrderForm(osGroup.orEmpty(), locations, cycles, hostname)
    }

    /**
     * Merges the live plan data with the per-group location lists.
     *
     * A plan whose group has no places gets a single "Choose at checkout" place.
     */
    fun catalogue(
        plans: List<StorePlan>,
        placesByGroup: Map<String, List<AvLocation>>,
        now: Long,
    ): Catalogue {
        val mapped = plans.map { p ->
            val locations = placesByGroup[p.group].orEmpty().map { it.toPlace() }
            val place = locations.ifEmpty { listOf(Place("", "Choose at checkout", "")) }
            Plan(
                "alphavps",
                p.path,
                p.name,
                p.cpu.coerceAtLeast(1),
                p.ramGb,
                p.diskGb,
                p.monthly,
                p.monthly,
                p.currency,
                0.0,
                place,
            )
        }.sortedBy { it.monthly }

        return Catalogue(
            "",
            plans.firstOrNull()?.currency.orEmpty(),
            0.0,
            mapped,
            now,
            true,
        )
    }

    // ── Replies ──────────────────────────────────────────────────────────────────

    /**
     * The panel's reply: a line of JSON embedded in HTML, between `JSONRESPONSE#` and
     * `#ENDJSONRESPONSE`.
     */
    class Reply(val data: JsonObject?, val error: String?, val success: String?) {
        val ok get() = error == null && data != null
    }

    fun reply(body: String): Reply {
        val whole = Regex("JSONRESPONSE#(.*?)#ENDJSONRESPONSE", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)
            ?: return Reply(null, "The reply was not in the panel's own form.", null)
        val json = try {
            Json.parseToJsonElement(whole) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return Reply(null, "The reply could not be read.", null)
        val d = json["data"] as? JsonObject
        fun field(o: JsonObject?, k: String) = (o?.get(k) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        // `modalError` is taken before `error`.
        return Reply(
            data = d,
            error = (field(d, "modalError") ?: field(json, "error") ?: field(d, "error"))?.let { Html.text(it) },
            success = field(d, "modalSuccess")?.let { Html.text(it) },
        )
    }

    /**
     * What a service's details reply reports. A reply whose `status` is `error` gives none.
     */
    data class Details(val state: String, val ip: String?, val rescue: Boolean, val type: String?, val node: String?)

    fun details(r: Reply): Details? {
        val d = r.data ?: return null
        fun field(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.contentOrNull?.trim()
        if (field(d, "status").equals("error", true)) return null
        return Details(
            state = field(d, "state").orEmpty(),
            ip = field(d, "mainipaddress")?.takeIf { it.isNotBlank() },
            rescue = field(d, "rescuemode") == "1",
            type = field(d, "type"),
            node = field(d, "node"),
        )
    }

    /** The rescue-mode credentials, read from the reply's `html`. */
    class Rescue(val ip: String, val port: Int, val user: String, val password: String)

    @Throws(IOException::class)
    fun rescue(r: Reply): Rescue? {
        val html = (r.data?.get("html") as? JsonPrimitive)?.contentOrNull ?: return null
        val h = Html.withoutScripts(html)
        val tags = Html.tags(h, "span")
        fun valueOf(label: String): String? {
            val l = tags.firstOrNull { it.attrs["class"].orEmpty().split(*charArrayOf()).contains("av2-vm-rescue-label") &&
                Html.text(h.substring(it.end, h.indexOf("</span>", it.end).takeIf { i -> i > 0 } ?: it.end)).trimEnd(*charArrayOf()).equals(label, true) } ?: return null
            val v = tags.firstOrNull { it.start >= l.end && it.attrs["class"].orEmpty().split(*charArrayOf()).contains("av2-vm-rescue-value") }
                ?: return null
            val seg = h.substring(v.end, spanEnd(h, v.end))
            val code = Regex("(?is)<code[^>]*>(.*?)</code>").find(seg)?.groupValues?.get(1) ?: seg.replace(Regex(""), "")
            return Html.unescape(code.trim()).ifEmpty { null }
        }
        val ip = valueOf("IP Address") ?: return null
        val port = valueOf("Port")?.filter(Char::isDigit)?.toIntOrNull() ?: return null
        val user = valueOf("User") ?: return null
        val password = valueOf("Password") ?: return null
        return Rescue(ip, port, user, password)
    }

    // Where the value's own span ends, counting the nested ones.
    private fun spanEnd(h: String, from: Int): Int {
        var depth = 1
        for (m in Regex("(?i)<(/?)span\\b[^>]*>").findAll(h, from)) {
            if (m.groupValues[1].isEmpty()) depth++ else depth--
            if (depth == 0) return m.range.first
        }
        return h.length
    }

    /**
     * The services on a list page: each `productdetails` id, kept with the text around
     * its first link.
     */
    data class Service(val id: String, val text: String)

    fun services(html: String): List<Service> {
        val h = Html.withoutScripts(html)
        val matches = Regex("productdetails(?:&amp;|&)id=(\\d{1,12})").findAll(h).toList()
        val starts = linkedMapOf<String, Int>()
        matches.forEach { starts.putIfAbsent(it.groupValues[1], it.range.first) }
        val order = starts.keys.toList()
        return order.mapIndexed { i, id ->
            val begin = starts.getValue(id)
            val end = order.getOrNull(i + 1)?.let { n ->
                h.lastIndexOf("", starts.getValue(n)).takeIf { it > begin } ?: starts.getValue(n)
            } ?: min(h.length, begin + 1500)
            val rowStart = h.lastIndexOf("", begin).takeIf { it >= 0 } ?: begin
            val ceiling = if (i > 0) starts.getValue(order[i - 1]) else 0
            val from = max(rowStart, ceiling).coerceAtMost(begin)
            Service(id, Html.text(h.substring(from, end)).take(500))
        }
    }

    /**
     * The label a service carries: the `hostname` box's value, else the first
     * `Label` or `Hostname` in the page's text.
     */
    fun labelOnPage(html: String): String? {
        val h = Html.withoutScripts(html)
        val box = Html.tags(h, "input").firstOrNull { it.attrs["name"].equals("hostname", true) || it.attrs[""].equals("hostname", true) }
        box?.attrs?.get("value")?.takeIf { it.isNotBlank() }?.let { return it }
        return Regex("(?i)(?:Label|Hostname)\\s*[:]?\\s*([A-Za-z0-9._-]{3,63})").find(Html.text(h))?.groupValues?.get(1)
    }

    /** Whether a reply is a bot check rather than the page asked for. */
    fun looksLikeCheck(code: Int, body: String): Boolean {
        val b = body.take(4000).lowercase()
        return code == 403 || code == 503 ||
            b.contains("just a moment") || b.contains("cf-challenge") ||
            b.contains("checking your browser") || b.contains("verify you are human")
    }
}
