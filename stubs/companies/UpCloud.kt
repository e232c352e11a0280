// Stand-in for UpCloud's API (api.upcloud.com/1.3), which this host can't reach: the paths that the
// app's UpCloudApi and its token check call, answered from one account kept in memory (its API
// tokens, credit, servers and their disks). Every call needs one of the account's tokens as a bearer.
package stubs.companies

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import stubs.companies.Hosting.obj

class UpCloud : Company {
    override val id = "upcloud"

    val tokens: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
    var credits = 1000.0

    class Plan(val name: String, val cores: Int, val memory: Int, val storage: Int, val hourly: Double)
    class Disk(val uuid: String, val size: Int, var address: String, var boot: Boolean)
    class Server(val uuid: String, val title: String, val hostname: String, val plan: Plan, val zone: String, val ip: String) {
        var state = "started"
        var remote = "no"
        val disks = ArrayList<Disk>()
    }

    val plans = listOf(Plan("1xCPU-1GB", 1, 1024, 25, 0.744), Plan("1xCPU-2GB", 1, 2048, 50, 1.042),
        Plan("2xCPU-4GB", 2, 4096, 80, 2.976), Plan("4xCPU-8GB", 4, 8192, 160, 5.952))
    private val zones = listOf("de-fra1" to "Frankfurt #1", "fi-hel1" to "Helsinki #1", "nl-ams1" to "Amsterdam #1")
    private val templates = listOf("Debian GNU/Linux 12 (Bookworm)", "Debian GNU/Linux 13 (Trixie)", "Ubuntu Server 24.04 LTS (Noble Numbat)")
        .associateBy { UUID.nameUUIDFromBytes(it.toByteArray()).toString() }
    val servers = LinkedHashMap<String, Server>()

    fun token(): String = ("ucat_" + Hosting.secret(26)).also { tokens += it }

    override fun starter() = "API token ${token()}"

    override fun handle(call: Call) {
        if (call.bearerToken() !in tokens) return error(call, 401, "AUTHENTICATION_FAILED", "Authentication failed using the given username and password.")
        val r = Hosting.Route(call.method, call.path.removePrefix("/1.3"))
        val b = call.jsonBody()
        val s = if (r.on(call.method, "/server/*") || r.on(call.method, "/server/*/*") || r.on(call.method, "/server/*/storage/*"))
            servers[r[0]] ?: return error(call, 404, "SERVER_NOT_FOUND", "The server ${r[0]} does not exist.") else null
        when {
            // The username is fixed here, whereas UpCloud's /account reports the account's own
            // name.
            r.on("GET", "/account") -> call.answer(200, obj("account" to obj("username" to "zalvotix", "credits" to credits,
                "resource_limits" to obj("cores" to 100, "memory" to 307200))))
            r.on("GET", "/zone") -> call.answer(200, obj("zones" to obj("zone" to zones.map { obj("id" to it.first, "description" to it.second, "public" to "yes") })))
            r.on("GET", "/plan") -> call.answer(200, obj("plans" to obj("plan" to plans.map {
                obj("name" to it.name, "core_number" to it.cores, "memory_amount" to it.memory, "storage_size" to it.storage, "storage_tier" to "maxiops")
            })))
            r.on("GET", "/price") -> call.answer(200, obj("prices" to obj("zone" to zones.map { z ->
                JsonObject(mapOf("name" to Hosting.json(z.first)) + plans.associate { "server_plan_${it.name}" to obj("amount" to 1, "price" to it.hourly) })
            })))
            r.on("GET", "/storage/template") -> call.answer(200, obj("storages" to obj("storage" to templates.map { (uuid, title) ->
                obj("uuid" to uuid, "title" to title, "type" to "template", "template_type" to "cloud-init", "state" to "online")
            })))
            r.on("GET", "/storage/*") -> servers.values.flatMap { it.disks }.firstOrNull { it.uuid == r[0] }
                ?.let { call.answer(200, obj("storage" to obj("uuid" to it.uuid, "size" to it.size, "state" to "online"))) }
                ?: error(call, 404, "STORAGE_NOT_FOUND", "The storage ${r[0]} does not exist.")
            r.on("GET", "/server") -> call.answer(200, obj("servers" to obj("server" to servers.values.map { brief(it) })))
            r.on("GET", "/server/*") -> call.answer(200, obj("server" to view(s!!)))
            r.on("POST", "/server") -> create(call, b["server"] as? JsonObject ?: JsonObject(emptyMap()))
            r.on("POST", "/server/*/start") -> move(call, s!!, "stopped", "started")
            r.on("POST", "/server/*/stop") -> move(call, s!!, "started", "stopped")
            r.on("POST", "/server/*/restart") -> move(call, s!!, "started", "started")
            r.on("DELETE", "/server/*") -> if (s!!.state != "stopped") error(call, 400, "SERVER_STATE_ILLEGAL", "The server is not stopped.")
                else { servers.remove(s.uuid); call.reply(204) }
            r.on("PUT", "/server/*") -> {
                (b["server"] as? JsonObject)?.textOf("remote_access_enabled")?.let { s!!.remote = if (it == "yes") "yes" else "no" }
                call.answer(202, obj("server" to view(s!!)))
            }
            r.on("POST", "/server/*/storage/detach") -> {
                val at = (b["storage_device"] as? JsonObject)?.textOf("address")
                if (s!!.state != "stopped") return error(call, 400, "SERVER_STATE_ILLEGAL", "The server is not stopped.")
                if (!s.disks.removeIf { it.address == at }) return error(call, 404, "STORAGE_DEVICE_NOT_FOUND", "No storage at $at.")
                call.answer(200, obj("server" to view(s)))
            }
            r.on("POST", "/server/*/storage/attach") -> {
                val d = b["storage_device"] as? JsonObject ?: JsonObject(emptyMap())
                val disk = servers.values.flatMap { it.disks }.firstOrNull { it.uuid == d.textOf("storage") }
                    ?: return error(call, 404, "STORAGE_NOT_FOUND", "The storage ${d.textOf("storage")} does not exist.")
                servers.values.forEach { it.disks.remove(disk) }
                s!!.disks += disk.also { it.address = d.textOf("address").orEmpty(); it.boot = d.textOf("boot_disk") == "1" }
                call.answer(200, obj("server" to view(s)))
            }
        }
    }

    private fun create(call: Call, o: JsonObject) {
        val plan = plans.firstOrNull { it.name == o.textOf("plan") } ?: return error(call, 400, "PLAN_INVALID", "The plan is invalid.")
        if (zones.none { it.first == o.textOf("zone") }) return error(call, 400, "ZONE_INVALID", "The zone is invalid.")
        val device = ((o["storage_devices"] as? JsonObject)?.get("storage_device") as? JsonArray)?.firstOrNull() as? JsonObject
        if (device?.textOf("storage") !in templates) return error(call, 400, "STORAGE_INVALID", "The template to clone is invalid.")
        // Credit falls by one hourly price once, at creation, and never again, whereas UpCloud
        // bills a running server hour by hour.
        if (credits < plan.hourly) return error(call, 402, "INSUFFICIENT_CREDITS", "There is not enough credit to create the server.")
        // A new server is "started" as soon as this returns, whereas on UpCloud it stays in
        // maintenance while it is being built.
        val server = Server(UUID.randomUUID().toString(), o.textOf("title").orEmpty(), o.textOf("hostname").orEmpty(), plan, o.textOf("zone")!!, Hosting.address())
        server.disks += Disk(UUID.randomUUID().toString(), device!!.numberOf("size")?.toInt() ?: plan.storage, "virtio:0", true)
        servers[server.uuid] = server
        credits -= plan.hourly
        call.answer(202, obj("server" to view(server)))
    }

    /**
     * The state changes at once in this stub, whereas on UpCloud a start, stop or restart takes
     * effect after the call returns.
     */
    private fun move(call: Call, s: Server, from: String, to: String) {
        if (s.state != from) return error(call, 400, "SERVER_STATE_ILLEGAL", "The server is in state ${s.state}.")
        s.state = to
        call.answer(200, obj("server" to view(s)))
    }

    private fun brief(s: Server) = obj("uuid" to s.uuid, "title" to s.title, "hostname" to s.hostname, "state" to s.state,
        "plan" to s.plan.name, "core_number" to s.plan.cores, "memory_amount" to s.plan.memory, "zone" to s.zone)

    private fun view(s: Server) = JsonObject(brief(s) + mapOf(
        "remote_access_enabled" to Hosting.json(s.remote),
        "ip_addresses" to obj("ip_address" to listOf(obj("access" to "public", "family" to "IPv4", "address" to s.ip))),
        "storage_devices" to obj("storage_device" to s.disks.map {
            obj("address" to it.address, "storage" to it.uuid, "storage_size" to it.size, "type" to "disk", "boot_disk" to if (it.boot) "1" else "0")
        }),
    ))

    private fun error(call: Call, status: Int, code: String, message: String) =
        call.answer(status, obj("error" to obj("error_code" to code, "error_message" to message)))
}
