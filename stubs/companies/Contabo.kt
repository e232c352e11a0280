// Stand-in for Contabo's API (api.contabo.com) and its sign-in (the OAuth2 token endpoint that
// ContaboApi.at puts under the same base), which this host can't reach: the paths that the app's
// ContaboApi calls, answered from one customer kept in memory (its API logins, servers and SSH
// secrets). A call needs a bearer token from the token endpoint and an x-request-id.
package stubs.companies

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import stubs.companies.Hosting.obj

class Contabo : Company {
    override val id = "contabo"

    /** The customer's API logins: the OAuth2 client and the API user. */
    class Login(val clientId: String, val clientSecret: String, val user: String, val password: String)
    class Instance(val id: Long, val product: String, val region: String, var image: String, var displayName: String, val ip: String) {
        var status = "running"
    }

    val logins = ArrayList<Login>()
    private val bearers = HashMap<String, Long>()
    val instances = LinkedHashMap<Long, Instance>()
    private val secrets = LinkedHashMap<Long, JsonObject>()
    private val images = listOf("debian-12" to "12", "debian-13" to "13", "ubuntu-24.04" to "24.04")
        .associate { (name, version) -> java.util.UUID.nameUUIDFromBytes(name.toByteArray()).toString() to (name to version) }
    private val products = setOf("V153", "V154", "V155", "V156", "V157", "V158")
    private val regions = mapOf("EU" to "European Union", "UK" to "United Kingdom", "US-central" to "United States (Central)",
        "US-east" to "United States (East)", "US-west" to "United States (West)", "SIN" to "Asia (Singapore)",
        "JPN" to "Asia (Japan)", "AUS" to "Australia", "IND" to "Asia (India)")

    /** New API logins for the customer, as its control panel shows them. */
    fun login(): Login = Login("INT-" + Hosting.next(), Hosting.secret(32), "api${Hosting.next()}@example.org", Hosting.secret(16)).also { logins += it }

    override fun starter() = login().let { "client id ${it.clientId}, client secret ${it.clientSecret}, API user ${it.user}, API password ${it.password}" }

    override fun handle(call: Call) {
        val r = Hosting.Route(call.method, call.path)
        if (r.on("POST", "/auth/realms/contabo/protocol/openid-connect/token")) return token(call, Call.form(call.body))
        val at = bearers[call.bearerToken()]
        if (at == null || at < System.currentTimeMillis()) return call.answer(401, obj("statusCode" to 401, "message" to "Unauthorized"))
        if (call.header("x-request-id").isNullOrBlank()) return call.answer(400, obj("statusCode" to 400, "message" to listOf("x-request-id must be a UUID")))
        val b = call.jsonBody()
        val one = if (r.on(call.method, "/v1/compute/instances/*") || r.on(call.method, "/v1/compute/instances/*/actions/*"))
            instances[r[0].toLongOrNull()] ?: return call.answer(404, obj("statusCode" to 404, "message" to "Entry Instance not found by instanceId ${r[0]}")) else null
        when {
            r.on("GET", "/v1/compute/instances") -> {
                val size = call.query["size"]?.toIntOrNull() ?: 10
                val page = call.query["page"]?.toIntOrNull() ?: 1
                call.answer(200, obj("_pagination" to obj("size" to size, "totalElements" to instances.size,
                    "totalPages" to maxOf(1, (instances.size + size - 1) / size), "page" to page),
                    "data" to instances.values.drop((page - 1) * size).take(size).map { view(it) }))
            }
            r.on("GET", "/v1/compute/instances/*") -> call.answer(200, obj("data" to listOf(view(one!!))))
            r.on("POST", "/v1/compute/instances/*/actions/*") -> {
                one!!.status = when (r[1]) { "start", "restart" -> "running"; "stop" -> "stopped"; "rescue" -> "rescue"; else -> return }
                call.answer(201, obj("data" to listOf(obj("instanceId" to one.id, "action" to r[1]))))
            }
            r.on("GET", "/v1/compute/images") -> call.answer(200, obj("data" to images.filter { (_, v) ->
                call.query["search"].isNullOrBlank() || v.first.contains(call.query["search"]!!, ignoreCase = true)
            }.map { (id, v) -> obj("imageId" to id, "name" to v.first, "version" to v.second, "standardImage" to true) }))
            r.on("GET", "/v1/secrets") -> call.answer(200, obj("data" to secrets.values.filter { s ->
                listOf("type", "name").all { call.query[it].isNullOrBlank() || s.textOf(it) == call.query[it] }
            }))
            r.on("GET", "/v1/secrets/*") -> secrets[r[0].toLongOrNull()]?.let { call.answer(200, obj("data" to listOf(it))) }
                ?: call.answer(404, obj("statusCode" to 404, "message" to "Entry Secret not found by secretId ${r[0]}"))
            r.on("POST", "/v1/secrets") -> {
                val id = Hosting.next().toLong()
                secrets[id] = obj("secretId" to id, "name" to b.textOf("name"), "type" to b.textOf("type"), "value" to b.textOf("value"),
                    "createdAt" to Instant.now().toString())
                call.answer(201, obj("data" to listOf(secrets[id])))
            }
            r.on("POST", "/v1/compute/instances") -> {
                val bad = listOfNotNull("productId".takeIf { b.textOf(it) !in products }, "region".takeIf { b.textOf(it) !in regions },
                    "imageId".takeIf { b.textOf(it) !in images }, "sshKeys".takeIf { b.textsOf(it).any { k -> k.toLongOrNull() !in secrets } })
                if (bad.isNotEmpty()) return call.answer(400, obj("statusCode" to 400, "message" to bad.map { "$it is invalid" }))
                val made = Instance(Hosting.next().toLong(), b.textOf("productId")!!, b.textOf("region")!!, b.textOf("imageId")!!,
                    b.textOf("displayName").orEmpty(), Hosting.address())
                instances[made.id] = made
                call.answer(201, obj("data" to listOf(obj("instanceId" to made.id, "createdDate" to Instant.now().toString()))))
            }
            r.on("PUT", "/v1/compute/instances/*") -> {
                one!!.image = b.textOf("imageId")?.takeIf { it in images }
                    ?: return call.answer(400, obj("statusCode" to 400, "message" to listOf("imageId is invalid")))
                call.answer(200, obj("data" to listOf(obj("instanceId" to one.id))))
            }
        }
    }

    private fun token(call: Call, form: Map<String, String>) {
        val client = logins.filter { it.clientId == form["client_id"] && it.clientSecret == form["client_secret"] }
        if (client.isEmpty()) return call.answer(401, obj("error" to "invalid_client", "error_description" to "Invalid client or Invalid client credentials"))
        if (form["grant_type"] != "password" || client.none { it.user == form["username"] && it.password == form["password"] })
            return call.answer(401, obj("error" to "invalid_grant", "error_description" to "Invalid user credentials"))
        val bearer = Hosting.secret(48)
        bearers[bearer] = System.currentTimeMillis() + 300_000
        call.answer(200, obj("access_token" to bearer, "expires_in" to 300, "token_type" to "Bearer", "scope" to "openid"))
    }

    /**
     * Every instance reports 4 cores, 8192 MB of RAM and 102400 MB of disk, whatever its product.
     * Contabo's API reports the sizes of each product.
     */
    private fun view(i: Instance) = obj("instanceId" to i.id, "name" to "vmi${i.id}", "displayName" to i.displayName, "status" to i.status,
        "productId" to i.product, "region" to i.region, "regionName" to regions[i.region], "imageId" to i.image,
        "ipConfig" to obj("v4" to obj("ip" to i.ip, "netmaskCidr" to 24)), "cpuCores" to 4, "ramMb" to 8192, "diskMb" to 102400,
        "cancelDate" to null, "errorMessage" to null)
}
