// Stand-in for Hetzner's storage box API (api.hetzner.com/v1), which this host can't reach: the paths
// that the app's StorageBoxApi calls, answered from the project's storage boxes and their
// sub-accounts kept in memory. It takes the same API tokens as the project's cloud (HetznerCloud);
// every change answers with an action that runs until it is next asked about.
package stubs.companies

import kotlinx.serialization.json.JsonObject
import stubs.companies.Hosting.obj

class HetznerStorage(private val cloud: HetznerCloud) : Company {
    override val id = "hetzner-storage"

    class Box(val id: Int, val name: String, val username: String, val host: String) {
        var ssh = true
        var external = false
        val subs = LinkedHashMap<Int, Sub>()
    }
    class Sub(val id: Int, val box: Box, val username: String, var home: String, var name: String, var labels: Map<String, String>) {
        var password = ""
        var access = mapOf("ssh_enabled" to true, "samba_enabled" to false, "webdav_enabled" to false,
            "reachable_externally" to false, "readonly" to false)
    }

    val boxes = LinkedHashMap<Int, Box>()
    private val actions = HashMap<Int, String>()

    /** A storage box the project rents, with SSH support on unless [ssh] is false. */
    fun box(name: String, ssh: Boolean = true): Box =
        Hosting.next().let { Box(it, name, "u$it", Hosting.address()) }.also { it.ssh = ssh; boxes[it.id] = it }

    /** A sub-account already on [box], such as one an earlier device made. */
    fun sub(box: Box, home: String, labels: Map<String, String>): Sub =
        Sub(Hosting.next(), box, "${box.username}-sub${box.subs.size + 1}", home, home.trim('/'), labels).also { box.subs[it.id] = it }

    override fun handle(call: Call) {
        if (call.bearerToken() !in cloud.tokens) return HetznerCloud.error(call, 401, "unauthorized", "unable to authenticate")
        val r = Hosting.Route(call.method, call.path.removePrefix("/v1"))
        val b = call.jsonBody()
        when {
            r.on("GET", "/storage_boxes") -> {
                val per = (call.query["per_page"]?.toIntOrNull() ?: 25).coerceIn(1, 50)
                val at = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
                val more = boxes.size > at * per
                call.answer(200, obj("storage_boxes" to boxes.values.drop((at - 1) * per).take(per).map { view(it) },
                    "meta" to obj("pagination" to obj("page" to at, "per_page" to per, "next_page" to if (more) at + 1 else null,
                        "total_entries" to boxes.size))))
            }
            r.on("GET", "/storage_boxes/actions/*") -> actions[r[0].toIntOrNull()]?.let { command ->
                call.answer(200, obj("action" to obj("id" to r[0].toInt(), "command" to command, "status" to "success", "error" to null)))
            } ?: HetznerCloud.error(call, 404, "not_found", "action not found")
            else -> {
                val box = if (r.on(call.method, "/storage_boxes/*/subaccounts") || r.on(call.method, "/storage_boxes/*/subaccounts/*") ||
                    r.on(call.method, "/storage_boxes/*/subaccounts/*/actions/*")) boxes[r[0].toIntOrNull()] else return
                box ?: return HetznerCloud.error(call, 404, "not_found", "storage box not found")
                val sub = r.args.getOrNull(1)?.let { box.subs[it.toIntOrNull()] ?: return HetznerCloud.error(call, 404, "not_found", "subaccount not found") }
                when {
                    r.on("GET", "/storage_boxes/*/subaccounts") -> call.answer(200, obj("subaccounts" to box.subs.values.map { view(it) }))
                    r.on("POST", "/storage_boxes/*/subaccounts") -> {
                        if (box.subs.size >= LIMIT) return HetznerCloud.error(call, 422, "limit_exceeded", "subaccount limit reached")
                        weak(b.textOf("password"))?.let { return HetznerCloud.error(call, 422, "invalid_input", it) }
                        val made = sub(box, b.textOf("home_directory").orEmpty(), labelsOf(b))
                        made.name = b.textOf("name").orEmpty()
                        made.password = b.textOf("password")!!
                        made.access = accessOf(b["access_settings"] as? JsonObject, made.access)
                        call.answer(201, obj("subaccount" to obj("id" to made.id, "storage_box" to box.id), "action" to action("create_subaccount")))
                    }
                    r.on("POST", "/storage_boxes/*/subaccounts/*/actions/reset_subaccount_password") -> {
                        weak(b.textOf("password"))?.let { return HetznerCloud.error(call, 422, "invalid_input", it) }
                        sub!!.password = b.textOf("password")!!
                        call.answer(201, obj("action" to action("reset_subaccount_password")))
                    }
                    r.on("POST", "/storage_boxes/*/subaccounts/*/actions/update_access_settings") -> {
                        sub!!.access = accessOf(b, sub.access)
                        call.answer(201, obj("action" to action("update_access_settings")))
                    }
                    r.on("DELETE", "/storage_boxes/*/subaccounts/*") -> {
                        box.subs.remove(sub!!.id)
                        call.answer(201, obj("action" to action("delete_subaccount")))
                    }
                }
            }
        }
    }

    /** Why Hetzner would refuse [pw] as a sub-account password, or null when it takes it. */
    private fun weak(pw: String?): String? = when {
        pw == null || pw.length < 12 -> "password must be at least 12 characters long"
        !pw.any { it.isUpperCase() } || !pw.any { it.isLowerCase() } || !pw.any { it.isDigit() } ->
            "password must contain upper and lower case letters and digits"
        else -> null
    }

    private fun labelsOf(b: JsonObject): Map<String, String> =
        (b["labels"] as? JsonObject)?.let { l -> l.keys.associateWith { l.textOf(it).orEmpty() } }.orEmpty()

    private fun accessOf(o: JsonObject?, was: Map<String, Boolean>): Map<String, Boolean> =
        was.mapValues { (k, v) -> o?.textOf(k)?.toBooleanStrictOrNull() ?: v }

    private fun action(command: String): Any = Hosting.next().let { id ->
        actions[id] = command
        obj("id" to id, "command" to command, "status" to "running", "error" to null)
    }

    /**
     * Every box reports status active, location fsn1 and type bx11, and a size worked out from its
     * count of sub-accounts, whatever box() was given; Hetzner's API reports each box's own
     * status, location, plan and disk use.
     */
    private fun view(box: Box) = obj("id" to box.id, "name" to box.name, "username" to box.username, "server" to box.host,
        "status" to "active", "location" to obj("name" to "fsn1"),
        "access_settings" to obj("ssh_enabled" to box.ssh, "reachable_externally" to box.external),
        "stats" to obj("size" to box.subs.size * 1_000_000_000L),
        "storage_box_type" to obj("name" to "bx11", "size" to 1_099_511_627_776L, "subaccounts_limit" to LIMIT))

    private fun view(s: Sub) = obj("id" to s.id, "storage_box" to s.box.id, "name" to s.name, "username" to s.username,
        "server" to s.box.host, "home_directory" to s.home, "access_settings" to s.access, "labels" to s.labels)

    private companion object { const val LIMIT = 100 }
}
