// Stand-in for OVHcloud's API (the regions' /1.0 endpoints), which this host can't reach: the paths
// that the app's OvhApi calls for the account, its keys, its VPS, bills, baskets and size changes,
// and the console link, answered from one account kept in memory, and the public VPS price list. Calls are checked as OVH checks them: the application
// key, the consumer key and its approval, the timestamp, and the signature "$1$" + SHA-1 of
// secret+consumer+method+URL+body+timestamp; a call outside the consumer key's rules is refused.
// Signed calls under /domain are handed on to the account's domains (OvhDomains).
package stubs.companies

import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import stubs.companies.Hosting.obj

class OvhHosting(val domains: OvhDomains) : Company {
    override val id = "ovh"

    class App(val key: String, val secret: String)
    /** A consumer key, with the rules it was asked for ("METHOD /path", `*` for any text). */
    class Credential(val key: String, val app: App, val rules: List<String>) {
        val id = Hosting.next()
        var status = "pendingValidation"
    }
    class Plan(val code: String, val name: String, val cores: Int, val ramGb: Int, val diskGb: Int, val monthly: Double)
    class Vps(val name: String, var plan: Plan, val ip: String, val datacenter: String) {
        var state = "running"
        var netboot = "local"
        val serviceId = Hosting.next()
        val expires: LocalDate = LocalDate.now().plusMonths(1)
    }
    class Bill(val id: String, val amount: Double, val orderId: Int) { val date: String = OffsetDateTime.now().toString() }
    private class Item(val id: Int, val plan: Plan) { val config = HashMap<String, String>() }
    private class Cart(val id: String) {
        var assigned = false
        val items = LinkedHashMap<Int, Item>()
    }

    /** The account's name at OVH. */
    val nichandle = "zx${Hosting.next()}-ovh"
    val apps = ArrayList<App>()
    val credentials = LinkedHashMap<String, Credential>()
    val servers = LinkedHashMap<String, Vps>()
    val bills = ArrayList<Bill>()
    private val carts = HashMap<String, Cart>()
    private val tasks = HashMap<Int, String>()

    /** The VPS the company sells, by plan code, with their monthly price before VAT. */
    val plans = listOf(Plan("vps-2025-model1", "VPS-1", 4, 8, 75, 4.90), Plan("vps-2025-model2", "VPS-2", 6, 12, 100, 7.90),
        Plan("vps-2025-model3", "VPS-3", 8, 24, 200, 15.80)).associateBy { it.code }
    private val datacenters = mapOf("GRA" to listOf("gra", "Gravelines", "fr"), "SBG" to listOf("sbg", "Strasbourg", "fr"),
        "DE" to listOf("de", "Frankfurt", "de"), "UK" to listOf("uk", "London", "gb"), "WAW" to listOf("waw", "Warsaw", "pl"),
        "BHS" to listOf("bhs", "Beauharnois", "ca"))
    private val systems = listOf("Debian 13", "Debian 12", "Ubuntu 24.04").associateBy { UUID.nameUUIDFromBytes(it.toByteArray()).toString() }

    /** An application, as OVH's createApp page makes one: its key and secret. */
    fun app(): App = App(Hosting.secret(16), Hosting.secret(32)).also { apps += it }

    /** A consumer key already approved for [app], as OVH's createToken page makes one. */
    fun credential(app: App, rules: List<String>): Credential =
        Credential(Hosting.secret(32), app, rules).also { it.status = "validated"; credentials[it.key] = it }

    /** A VPS the account already rents, with the bill for its first month. */
    fun vps(plan: String = "vps-2025-model1", datacenter: String = "GRA"): Vps =
        Vps("vps-${Hosting.secret(8).lowercase()}.vps.ovh.net", plans.getValue(plan), Hosting.address(), datacenter)
            .also { servers[it.name] = it; bill(it.plan.monthly * 1.2, 0) }

    override fun starter(): String {
        val app = app()
        val ck = credential(app, listOf("GET /*", "POST /*", "PUT /*", "DELETE /*")).key
        vps()
        return "region endpoint: this stand-in's /ovh/1.0 URL, application key ${app.key}, application secret ${app.secret}, consumer key $ck"
    }

    private fun now() = System.currentTimeMillis() / 1000

    override fun handle(call: Call) {
        val path = call.path.removePrefix("/1.0")
        val r = Hosting.Route(call.method, path)
        val b = call.jsonBody()
        if (r.on("GET", "/auth/time")) return call.reply(200, now().toString())
        if (r.on("POST", "/auth/credential")) return request(call, b)
        if (r.on("GET", "/order/catalog/public/vps")) return catalogue(call)
        var cred: Credential? = null
        val act: () -> Unit = when {
            r.on("GET", "/auth/currentCredential") -> fun() = call.answer(200, obj("credentialId" to cred!!.id, "applicationId" to cred!!.app.key,
                "status" to cred!!.status, "rules" to cred!!.rules.map { obj("method" to it.substringBefore(' '), "path" to it.substringAfter(' ')) },
                "expiration" to null, "lastUse" to OffsetDateTime.now().toString()))
            r.on("POST", "/auth/logout") -> fun() { credentials.remove(cred!!.key); call.answer(200, null) }
            r.on("GET", "/me") -> fun() = call.answer(200, obj("nichandle" to nichandle, "country" to "FR",
                "currency" to obj("code" to "EUR", "symbol" to "EURO")))
            r.on("GET", "/me/bill") -> fun() = call.answer(200, bills.map { it.id })
            r.on("GET", "/me/bill/*") -> fun() {
                val bill = bills.firstOrNull { it.id == r[0] } ?: return missing(call, "billId", r[0])
                call.answer(200, obj("billId" to bill.id, "date" to bill.date, "orderId" to bill.orderId,
                    "priceWithTax" to money(bill.amount), "priceWithoutTax" to money(bill.amount / 1.2)))
            }
            r.on("GET", "/vps") -> fun() = call.answer(200, servers.keys.toList())
            // The account here never has dedicated servers, so this list is always empty, while
            // OVH lists the dedicated servers the account rents.
            r.on("GET", "/dedicated/server") -> fun() = call.answer(200, emptyList<String>())
            path.startsWith("/vps/") && servers[path.split('/')[2]] == null -> fun() = missing(call, "serviceName", path.split('/')[2])
            r.on("GET", "/vps/*") -> fun() = call.answer(200, view(servers.getValue(r[0])))
            r.on("PUT", "/vps/*") -> fun() {
                val v = servers.getValue(r[0])
                // Only netbootMode is read from the body, so other fields are ignored here; OVH's
                // PUT on a VPS also changes fields such as displayName.
                b.textOf("netbootMode")?.let { if (it !in listOf("local", "rescue")) return bad(call, "Invalid netbootMode"); v.netboot = it }
                call.answer(200, null)
            }
            r.on("POST", "/vps/*/getConsoleUrl") -> fun() = call.answer(200, "http://${call.header("Host")}/$id/console/${r[0]}")
            r.on("GET", "/vps/*/ips") -> fun() = call.answer(200, listOf(servers.getValue(r[0]).ip))
            r.on("GET", "/vps/*/datacenter") -> fun() = datacenters.getValue(servers.getValue(r[0]).datacenter)
                .let { call.answer(200, obj("name" to it[0], "longName" to it[1], "country" to it[2])) }
            r.on("GET", "/vps/*/serviceInfos") -> fun() = servers.getValue(r[0]).let { v ->
                call.answer(200, obj("serviceId" to v.serviceId, "status" to "ok", "expiration" to v.expires.toString(),
                    "renew" to obj("automatic" to true, "period" to 1)))
            }
            r.on("GET", "/services/*") -> fun() {
                val v = servers.values.firstOrNull { it.serviceId.toString() == r[0] } ?: return missing(call, "serviceId", r[0])
                call.answer(200, obj("serviceId" to v.serviceId, "billing" to obj("pricing" to obj("price" to money(v.plan.monthly * 1.2), "interval" to 1))))
            }
            r.on("POST", "/vps/*/start") -> fun() = task(call, servers.getValue(r[0]), "startVm", "running")
            r.on("POST", "/vps/*/stop") -> fun() = task(call, servers.getValue(r[0]), "stopVm", "stopped")
            r.on("POST", "/vps/*/reboot") -> fun() = servers.getValue(r[0])
                .let { task(call, it, "rebootVm", if (it.netboot == "rescue") "rescued" else "running") }
            r.on("GET", "/vps/*/images/available") -> fun() = call.answer(200, systems.keys.toList())
            r.on("GET", "/vps/*/images/available/*") -> fun() =
                systems[r[1]]?.let { call.answer(200, obj("id" to r[1], "name" to it)) } ?: missing(call, "id", r[1])
            r.on("POST", "/vps/*/rebuild") -> fun() {
                if (b.textOf("imageId") !in systems) return bad(call, "Invalid imageId")
                // publicSshKey is required here whatever the body says about doNotSendPassword,
                // which is never read; OVH requires the key only when doNotSendPassword is true,
                // as the message says.
                if (b.textOf("publicSshKey").isNullOrBlank()) return bad(call, "publicSshKey is mandatory when doNotSendPassword is true")
                task(call, servers.getValue(r[0]), "reinstallVm", "running")
            }
            r.on("GET", "/vps/*/tasks/*") -> fun() = tasks[r[1].toIntOrNull()]
                ?.let { call.answer(200, obj("id" to r[1].toInt(), "type" to it, "state" to "done", "progress" to 100)) }
                ?: missing(call, "id", r[1])
            r.on("POST", "/order/cart") -> fun() {
                if (b.textOf("ovhSubsidiary") !in SUBSIDIARIES) return bad(call, "Invalid ovhSubsidiary")
                val cart = Cart(UUID.randomUUID().toString()).also { carts[it.id] = it }
                call.answer(200, obj("cartId" to cart.id, "readOnly" to false, "items" to emptyList<Int>(),
                    "expire" to OffsetDateTime.now().plusDays(1).toString()))
            }
            r.on("POST", "/order/cart/*/assign") -> fun() { (cart(call, r[0]) ?: return).assigned = true; call.answer(200, null) }
            r.on("POST", "/order/cart/*/vps") -> fun() {
                val plan = plans[b.textOf("planCode")] ?: return bad(call, "There is no offer with planCode ${b.textOf("planCode")}")
                if (b.textOf("duration") != "P1M" || b.textOf("pricingMode") != "default") return bad(call, "Invalid duration or pricingMode")
                val cart = cart(call, r[0]) ?: return
                val item = Item(Hosting.next(), plan).also { cart.items[it.id] = it }
                call.answer(200, obj("cartId" to r[0], "itemId" to item.id, "duration" to "P1M", "settings" to obj("planCode" to plan.code),
                    "prices" to listOf(obj("label" to "PRICE", "price" to money(plan.monthly)))))
            }
            r.on("POST", "/order/cart/*/item/*/configuration") -> fun() {
                val item = (cart(call, r[0]) ?: return).items[r[1].toIntOrNull()] ?: return missing(call, "itemId", r[1])
                val label = b.textOf("label"); val value = b.textOf("value")
                val ok = when (label) { "vps_datacenter" -> value in datacenters; "vps_os" -> value in systems.values; else -> false }
                if (!ok) return bad(call, "Invalid value for configuration $label")
                item.config[label!!] = value!!
                call.answer(200, obj("id" to Hosting.next(), "label" to label, "value" to value))
            }
            r.on("GET", "/order/cart/*/checkout") -> fun() { call.answer(200, priced((cart(call, r[0]) ?: return).items.values.sumOf { it.plan.monthly })) }
            r.on("POST", "/order/cart/*/checkout") -> fun() {
                val cart = cart(call, r[0]) ?: return
                if (!cart.assigned) return call.answer(403, obj("message" to "The cart is not assigned to an account"))
                if (cart.items.isEmpty()) return bad(call, "The cart is empty")
                cart.items.values.firstOrNull { "vps_datacenter" !in it.config }?.let { return bad(call, "Missing configuration vps_datacenter for item ${it.id}") }
                val total = cart.items.values.sumOf { it.plan.monthly }
                val order = Hosting.next()
                if (b.textOf("autoPayWithPreferredPaymentMethod") == "true") {
                    // The new VPS exist, running, as soon as a paid checkout answers; OVH delivers
                    // ordered VPS some time after the order, so a client polling for them finds
                    // them here on the first try.
                    cart.items.values.forEach { i ->
                        val v = Vps("vps-${Hosting.secret(8).lowercase()}.vps.ovh.net", i.plan, Hosting.address(), i.config.getValue("vps_datacenter"))
                        servers[v.name] = v
                    }
                    bill(total * 1.2, order)
                }
                carts.remove(cart.id)
                call.answer(200, JsonObject(priced(total) + mapOf("orderId" to Hosting.json(order), "url" to Hosting.json(orderUrl(call, order)))))
            }
            r.on("DELETE", "/order/cart/*") -> fun() { carts.remove((cart(call, r[0]) ?: return).id); call.answer(200, null) }
            r.on("GET", "/order/upgrade/vps/*") -> fun() {
                val v = servers[r[0]] ?: return missing(call, "serviceName", r[0])
                call.answer(200, bigger(v).map { p ->
                    obj("planCode" to p.code, "productName" to p.name, "prices" to listOf(obj("duration" to "P1M", "interval" to 1, "price" to money(p.monthly))))
                })
            }
            r.on("GET", "/order/upgrade/vps/*/*") || r.on("POST", "/order/upgrade/vps/*/*") -> fun() {
                val v = servers[r[0]] ?: return missing(call, "serviceName", r[0])
                val to = bigger(v).firstOrNull { it.code == r[1] } ?: return bad(call, "The offer ${r[1]} is not available for this service")
                val due = to.monthly - v.plan.monthly
                if (call.method == "GET") return call.answer(200, obj("order" to priced(due)))
                val order = Hosting.next()
                // The bigger plan takes effect within this call and is billed at the difference
                // between the two monthly prices, for example 7.90 - 4.90 = 3.00, or 3.60 with
                // VAT; at OVH the change is made only after the order is processed.
                if (b.textOf("autoPayWithPreferredPaymentMethod") == "true") { v.plan = to; bill(due * 1.2, order) }
                call.answer(200, obj("order" to JsonObject(priced(due) + mapOf("orderId" to Hosting.json(order), "url" to Hosting.json(orderUrl(call, order))))))
            }
            path.startsWith("/domain") -> fun() { domains.handle(call, path) }
            else -> return
        }
        cred = signed(call, path) ?: return
        act()
    }

    /** The consumer key behind a signed call, or null once the call is refused as OVH refuses it. */
    private fun signed(call: Call, path: String): Credential? {
        val app = apps.firstOrNull { it.key == call.header("X-Ovh-Application") } ?: return null.also { refuse(call, 403, "INVALID_KEY", "Invalid application key") }
        val cred = credentials[call.header("X-Ovh-Consumer")]?.takeIf { it.app === app }
            ?: return null.also { refuse(call, 403, "INVALID_CREDENTIAL", "This credential does not exist") }
        val ts = call.header("X-Ovh-Timestamp")?.toLongOrNull() ?: return null.also { refuse(call, 400, "INVALID_SIGNATURE", "Invalid timestamp") }
        if (abs(ts - now()) > 180) return null.also { refuse(call, 400, "QUERY_TIME_OUT", "Query out of time") }
        val url = "http://${call.header("Host")}${call.rawUri}"
        val sum = MessageDigest.getInstance("SHA-1").digest(listOf(app.secret, cred.key, call.method, url, call.body, ts).joinToString("+").toByteArray())
        if (call.header("X-Ovh-Signature") != "$1$" + sum.joinToString("") { "%02x".format(it) })
            return null.also { refuse(call, 400, "INVALID_SIGNATURE", "Invalid signature") }
        if (cred.status != "validated") return null.also { refuse(call, 403, "NOT_CREDENTIAL", "This credential is not valid") }
        if (!path.startsWith("/auth/") && cred.rules.none { allows(it, call.method, path) })
            return null.also { refuse(call, 403, "NOT_GRANTED_CALL", "This call has not been granted") }
        return cred
    }

    private fun allows(rule: String, method: String, path: String): Boolean =
        rule.substringBefore(' ') == method && Regex(rule.substringAfter(' ').split("*").joinToString(".*") { Regex.escape(it) }).matches(path)

    /** A new consumer key asked for by an application, waiting for the person to approve it. */
    private fun request(call: Call, b: JsonObject) {
        val app = apps.firstOrNull { it.key == call.header("X-Ovh-Application") } ?: return refuse(call, 403, "INVALID_KEY", "Invalid application key")
        val rules = (b["accessRules"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { "${it.textOf("method")} ${it.textOf("path")}" }
        if (rules.isEmpty()) return bad(call, "Missing accessRules")
        val cred = Credential(Hosting.secret(32), app, rules).also { credentials[it.key] = it }
        call.answer(200, obj("consumerKey" to cred.key, "state" to cred.status,
            "validationUrl" to "http://${call.header("Host")}/$id/auth/?credentialToken=${Hosting.secret(64)}"))
    }

    /** The public VPS price list, asked with no keys: [plans] with their make-up, prices in 10^-8 EUR, places and systems. */
    private fun catalogue(call: Call) {
        if (call.query["ovhSubsidiary"] !in SUBSIDIARIES) return bad(call, "Invalid ovhSubsidiary")
        val configurations = listOf(obj("name" to "vps_datacenter", "values" to datacenters.keys.toList()), obj("name" to "vps_os", "values" to systems.values.toList()))
        call.answer(200, obj("locale" to obj("currencyCode" to "EUR", "taxRate" to 20),
            "products" to plans.values.map { obj("name" to it.code, "blobs" to obj("technical" to obj("cpu" to obj("cores" to it.cores),
                "memory" to obj("size" to it.ramGb), "storage" to obj("disks" to listOf(obj("capacity" to it.diskGb)))))) },
            "plans" to plans.values.map { obj("planCode" to it.code, "invoiceName" to it.name, "product" to it.code,
                "blobs" to obj("tags" to listOf("order-funnel:show")), "configurations" to configurations,
                "pricings" to listOf(obj("capacities" to listOf("renew"), "mode" to "default", "interval" to 1,
                    "price" to Math.round(it.monthly * 1e8), "tax" to Math.round(it.monthly * 0.2e8)))) }))
    }

    private fun cart(call: Call, id: String): Cart? = carts[id] ?: null.also { missing(call, "cartId", id) }

    private fun task(call: Call, v: Vps, type: String, after: String) {
        val t = Hosting.next().also { tasks[it] = type }
        v.state = after
        call.answer(200, obj("id" to t, "type" to type, "state" to "todo", "progress" to 0))
    }

    private fun bill(amount: Double, order: Int) { bills += Bill(String.format(Locale.ROOT, "FR%08d", Hosting.next()), amount, order) }

    private fun bigger(v: Vps) = plans.values.filter { it.monthly > v.plan.monthly }

    private fun view(v: Vps) = obj("name" to v.name, "displayName" to v.name, "state" to v.state, "netbootMode" to v.netboot,
        "vcore" to v.plan.cores, "memoryLimit" to v.plan.ramGb * 1024, "offerType" to "ssd", "zone" to "Region OpenStack: os-${datacenters[v.datacenter]!![0]}",
        "model" to obj("name" to v.plan.code, "offer" to v.plan.name, "vcore" to v.plan.cores, "memory" to v.plan.ramGb * 1024, "disk" to v.plan.diskGb))

    private fun money(v: Double) = obj("value" to Math.round(v * 100) / 100.0, "currencyCode" to "EUR", "text" to String.format(Locale.ROOT, "%.2f €", v))

    /** An order's prices, before and with 20% VAT, and the contracts that come with it. */
    private fun priced(withoutTax: Double) = obj("prices" to obj("withoutTax" to money(withoutTax), "tax" to money(withoutTax * 0.2),
        "withTax" to money(withoutTax * 1.2)), "contracts" to listOf(obj("name" to "General terms and conditions", "url" to "https://www.ovhcloud.com/en/terms-and-conditions/contracts/")))

    private fun orderUrl(call: Call, order: Int) = "http://${call.header("Host")}/$id/order/$order"

    private fun refuse(call: Call, status: Int, code: String, message: String) =
        call.answer(status, obj("errorCode" to code, "httpCode" to "$status", "message" to message))

    private fun bad(call: Call, message: String) = call.answer(400, obj("message" to message))

    private fun missing(call: Call, what: String, value: String) =
        call.answer(404, obj("message" to "The requested object ($what = $value) does not exist"))

    private companion object {
        val SUBSIDIARIES = setOf("GB", "IE", "FR", "DE", "ES", "IT", "NL", "PL", "PT", "CZ", "FI", "LT", "MA", "SN", "TN", "CA", "QC", "US", "WS", "AU", "SG", "IN", "ASIA", "WE")
    }
}
