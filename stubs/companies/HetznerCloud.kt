// Stand-in for Hetzner Cloud's API (api.hetzner.cloud/v1), which this host can't reach: the paths that
// the app's HetznerApi and its token check call, answered from one project kept in memory (its API
// tokens, servers, SSH keys and the actions that change them). Every call needs one of the project's
// tokens as a bearer token; Hetzner's storage box API (HetznerStorage) takes the same tokens.
package stubs.companies

import java.time.Instant
import java.util.Locale
import stubs.companies.Hosting.obj

class HetznerCloud : Company {
    override val id = "hetzner-cloud"

    /** The project's API tokens. */
    val tokens: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    class Type(val name: String, val cores: Int, val memory: Double, val disk: Int, val net: Double)
    class Server(val id: Int, val name: String, var type: Type, val location: String, var image: String, val ip: String) {
        var status = "running"
        var rescue = false
        val created: String = Instant.now().toString()
    }
    class Action(val id: Int, val command: String) { var status = "running" }

    /** What the company sells, and where: gross prices carry 19% VAT. */
    val types = listOf(Type("cx22", 2, 4.0, 40, 3.79), Type("cx32", 4, 8.0, 80, 6.80), Type("cx42", 8, 16.0, 160, 16.40))
    private val locations = listOf(
        listOf("fsn1", "Falkenstein", "DE", "Falkenstein DC Park 1"),
        listOf("nbg1", "Nuremberg", "DE", "Nuremberg 1 DC Park 1"),
        listOf("hel1", "Helsinki", "FI", "Helsinki 1 DC Park 8"),
    )
    private val images = listOf(114690387 to "debian-12", 208954389 to "debian-13", 161547269 to "ubuntu-24.04")

    val servers = LinkedHashMap<Int, Server>()
    private val sshKeys = LinkedHashMap<Int, Pair<String, String>>()
    private val actions = HashMap<Int, Action>()

    /** A new API token of the project, as its console makes one. */
    fun token(): String = Hosting.secret(64).also { tokens += it }

    override fun starter() = "API token ${token()}"

    override fun handle(call: Call) {
        if (call.bearerToken() !in tokens) return error(call, 401, "unauthorized", "unable to authenticate")
        val r = Hosting.Route(call.method, call.path.removePrefix("/v1"))
        val b = call.jsonBody()
        when {
            r.on("GET", "/servers") -> page(call, "servers", servers.values.map { view(it) })
            r.on("GET", "/servers/*") -> servers[r[0].toIntOrNull()]?.let { call.answer(200, obj("server" to view(it))) }
                ?: error(call, 404, "not_found", "server with ID '${r[0]}' not found")
            r.on("POST", "/servers") -> create(call, b.textOf("name").orEmpty(), b.textOf("server_type"), b.textOf("location"), b.textOf("image"))
            r.on("POST", "/servers/*/actions/*") -> act(call, servers[r[0].toIntOrNull()], r[1], b.textOf("image"))
            r.on("GET", "/actions/*") -> actions[r[0].toIntOrNull()]?.let { a ->
                call.answer(200, obj("action" to view(a)))
                // This stub marks the action as success once it has been read, so the second GET
                // sees it finished, whereas Hetzner finishes actions on its own schedule, however
                // often they are polled.
                a.status = "success"
            } ?: error(call, 404, "not_found", "action with ID '${r[0]}' not found")
            r.on("GET", "/server_types") -> page(call, "server_types", types.mapIndexed { i, t ->
                obj("id" to i + 1, "name" to t.name, "description" to t.name.uppercase(), "cores" to t.cores,
                    "memory" to t.memory, "disk" to t.disk, "deprecated" to false,
                    "locations" to locations.map { obj("name" to it[0], "deprecation" to null) },
                    "prices" to locations.map { l -> obj("location" to l[0], "price_monthly" to
                        obj("net" to String.format(Locale.ROOT, "%.4f", t.net), "gross" to String.format(Locale.ROOT, "%.4f", t.net * 1.19))) })
            })
            r.on("GET", "/locations") -> page(call, "locations", locations.mapIndexed { i, l ->
                obj("id" to i + 1, "name" to l[0], "city" to l[1], "country" to l[2], "description" to l[3])
            })
            r.on("GET", "/images") -> page(call, "images", images.map { (id, name) ->
                obj("id" to id, "name" to name, "type" to "system", "status" to "available", "deprecated" to null,
                    "os_flavor" to name.substringBefore('-'), "os_version" to name.substringAfter('-'))
            }.filter { i -> listOf("type", "os_flavor", "status").all { k -> call.query[k].isNullOrEmpty() || i.textOf(k) == call.query[k] } })
            r.on("GET", "/ssh_keys") -> page(call, "ssh_keys", sshKeys.map { (id, k) -> obj("id" to id, "name" to k.first, "public_key" to k.second) })
            r.on("POST", "/ssh_keys") -> {
                val key = b.textOf("public_key").orEmpty()
                if (sshKeys.values.any { it.second == key }) return error(call, 409, "uniqueness_error", "SSH key with the same fingerprint already exists")
                val id = Hosting.next()
                sshKeys[id] = b.textOf("name").orEmpty() to key
                call.answer(201, obj("ssh_key" to obj("id" to id, "name" to sshKeys[id]!!.first, "public_key" to key)))
            }
        }
    }

    private fun create(call: Call, name: String, type: String?, location: String?, image: String?) {
        val t = types.firstOrNull { it.name == type } ?: return error(call, 422, "invalid_input", "invalid input in field 'server_type'")
        if (locations.none { it[0] == location }) return error(call, 422, "invalid_input", "unsupported location for server type")
        if (images.none { it.second == image }) return error(call, 422, "invalid_input", "invalid input in field 'image'")
        // A blank name is refused here with uniqueness_error, whereas Hetzner refuses a missing
        // name as invalid_input.
        if (name.isBlank() || servers.values.any { it.name == name }) return error(call, 409, "uniqueness_error", "server name is already used")
        val s = Server(Hosting.next(), name, t, location!!, image!!, Hosting.address())
        servers[s.id] = s
        // In this stub root_password is always null and any ssh_keys in the body are ignored,
        // whereas Hetzner returns a generated root password when no SSH keys are given.
        call.answer(201, obj("server" to view(s), "action" to view(action("create_server")), "root_password" to null))
    }

    private fun act(call: Call, s: Server?, name: String, image: String?) {
        s ?: return error(call, 404, "not_found", "server not found")
        when (name) {
            "poweron" -> s.status = "running"
            "poweroff" -> s.status = "off"
            "reboot" -> s.status = "running"
            "rebuild" -> { s.image = images.firstOrNull { it.second == image }?.second
                ?: return error(call, 422, "invalid_input", "invalid input in field 'image'"); s.status = "running" }
            "enable_rescue" -> s.rescue = true
            "disable_rescue" -> s.rescue = false
            else -> return error(call, 404, "not_found", "action '$name' not found")
        }
        // Only poweron and poweroff are renamed, so reboot and rebuild keep the path's name,
        // whereas Hetzner reports those commands as reboot_server and rebuild_server.
        call.answer(201, obj("action" to view(action(name.replace("poweron", "start_server").replace("poweroff", "stop_server")))))
    }

    private fun action(command: String) = Action(Hosting.next(), command).also { actions[it.id] = it }

    /**
     * Actions here lack the started, finished and resources fields that Hetzner's action objects
     * carry.
     */
    private fun view(a: Action) = obj("id" to a.id, "command" to a.command, "status" to a.status, "progress" to if (a.status == "running") 50 else 100, "error" to null)

    private fun view(s: Server) = obj(
        "id" to s.id, "name" to s.name, "status" to s.status, "created" to s.created, "rescue_enabled" to s.rescue,
        "public_net" to obj("ipv4" to obj("ip" to s.ip, "blocked" to false), "ipv6" to null),
        "server_type" to obj("name" to s.type.name, "description" to s.type.name.uppercase(), "cores" to s.type.cores,
            "memory" to s.type.memory, "disk" to s.type.disk),
        "datacenter" to obj("name" to "${s.location}-dc1", "location" to locations.first { it[0] == s.location }
            .let { obj("name" to it[0], "city" to it[1], "country" to it[2]) }),
        "image" to obj("name" to s.image),
    )

    /** One page of a list, with the paging Hetzner puts under meta. */
    private fun page(call: Call, key: String, all: List<Any>) {
        val per = (call.query["per_page"]?.toIntOrNull() ?: 25).coerceIn(1, 50)
        val at = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val last = maxOf(1, (all.size + per - 1) / per)
        call.answer(200, obj(key to all.drop((at - 1) * per).take(per), "meta" to obj("pagination" to obj(
            "page" to at, "per_page" to per, "previous_page" to (at - 1).takeIf { it >= 1 },
            "next_page" to (at + 1).takeIf { it <= last }, "last_page" to last, "total_entries" to all.size))))
    }

    companion object {
        /** Hetzner's error answer: `{"error": {"code", "message"}}`. */
        fun error(call: Call, status: Int, code: String, message: String) =
            call.answer(status, obj("error" to obj("code" to code, "message" to message, "details" to obj())))
    }
}
