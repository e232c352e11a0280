/*
 * Wraps the UpCloud REST API for account, zone, plan, price, template, server, power, disk and
 * remote-screen operations. Every public operation sends its request through call, which adds the
 * bearer token and a percent-encoded query and hands the request to Http. The reply then passes
 * through need, which returns a 2xx Reply or throws UpCloudFailure with a readable message.
 * Readers unwrap UpCloud's doubly nested lists with items and map JSON fields into data classes,
 * dropping entries that lack required fields. The two wait methods poll server or storage state
 * through the injected sleep, so a test can replace the real delay.
 */
package org.zalvotix.admin.upcloud

import kotlin.math.round

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

import org.zalvotix.admin.ovh.arr
import org.zalvotix.admin.ovh.int_
import org.zalvotix.admin.ovh.num
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.platform.Http

/**
 * The UpCloud cloud, spoken to over its REST API.
 */
class UpCloudApi(
  private val http: Http,
  private val token: String,
  val base: String = API,
  private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
  companion object {
    const val API = "https://api.upcloud.com/1.3"
    const val PRICES_URL = "https://upcloud.com/pricing"
    const val TERMS_URL = "https://upcloud.com/terms-and-conditions"

    // The currency the prices are written in.
    const val CURRENCY = ""

    // Hours in a month for prices: UpCloud prices per hour, a month here is 28 days.
    const val HOURS_PER_MONTH = 672

    // Hostname prefix of the app's helper servers; the server list leaves them out.
    const val HELPER_PREFIX = "lp-helper-"
  }

  // Percent-encodes a value for use in a URL.
  private fun enc(v: String): String = buildString {
    // Works on UTF-8 bytes, so a multi-byte character becomes several escapes; for example "é"
    // becomes "%C3%A9".
    for (b in v.encodeToByteArray()) {
      // Kotlin bytes are signed, so masking keeps bytes above 0x7F in 0..255; unmasked, they would
      // be negative and could not index the hex table.
      val c = b.toInt() and 0xFF
      val ch = c.toChar()
      if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in "") {
        append(ch)
      } else {
        // Writes the high nibble and then the low one; a space, 0x20, becomes "%20".
        append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0xF])
      }
    }
  }

  // Returns whatever status and body come back and never throws on a non-2xx status; checking the
  // status is left to need.
  fun call(method: String, path: String, body: JsonElement? = null, query: Map<String, String> = emptyMap()): Reply {
    // Only values are encoded, and keys are joined as given. An empty map adds no "?" at all.
    val q = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
    val headers = buildMap {
      put("Authorization", "Bearer $token")
      put("Accept", "application/json")
      // A JSON Content-Type is sent only with a body; without one, the request carries an empty
      // body string.
      if (body != null) put("Content-Type", "application/json")
    }
    val result = http.request(method, base.trimEnd(*charArrayOf()) + path + q, headers, body?.toString() ?: "")
    return Reply(result.code, result.body)
  }

  /** Turns an answer into a message a person wants to read. */
  private fun need(reply: Reply, what: String): Reply {
    // A success is handed back unchanged, so callers can chain .json() onto the result.
    if (reply.ok) return reply
    // A missing code falls back to a value that matches none of the code tests below, so only the
    // status decides.
    val code = reply.errorCode() ?: ""

    // Order decides the message. A 403 carrying a code that ends in _LIMIT_REACHED gets the limit
    // text, because that test comes before the bare 403 case.
    val msg = when {
      reply.code == 401 -> "UpCloud does not accept this token"
      reply.code == 402 || code == "INSUFFICIENT_CREDITS" ->
        "the account has no credit left. Add credit or a payment method in the UpCloud panel, then try again"
      reply.code == 429 -> "too many requests, wait a minute and try again"
      code == "SERVER_RESOURCES_UNAVAILABLE" ->
        "that size is not available in this place right now. Pick another place or plan"
      code.endsWith("_LIMIT_REACHED") || code.contains("QUOTA") || code == "RESOURCE_LIMIT_REACHED" ->
        "the account's limit is reached (${reply.message() ?: code}). Ask UpCloud to raise it"
      reply.code == 403 -> reply.message() ?: "this token may not do that"
      else -> reply.message() ?: "UpCloud answered ${reply.code}"
    }
    // Where to go to add credit.
    val link = if (reply.code == 402 || code == "INSUFFICIENT_CREDITS") "https://hub.upcloud.com/" else null
    // The caller's text leads, giving for example "UpCloud would not list its plans: too many
    // requests, wait a minute and try again".
    throw UpCloudFailure(reply.code, "$what: $msg", link)
  }

  // -- account -----------------------------------------------------------------

  /** UpCloud wraps every list twice, as in {"zones": {"zone": [...]}}. */
  private fun items(root: JsonObject?, outer: String, inner: String): List<JsonObject> =
    arr(obj(root?.get(outer))?.get(inner))?.mapNotNull { obj(it) } ?: emptyList()

  // Returns normally only on a 2xx answer, so a completed call shows the token was accepted.
  @Suppress("ThrowsCount")
  fun check() {
    // GET /account asks nothing and needs a token.
    need(call("GET", "/account"), "UpCloud would not answer")
  }

  // Credits and both limits stay null when absent, and a missing username becomes empty.
  fun account(): UpCloudAccount {
    // Code 0 marks failures found in the body rather than in the HTTP status; the same code is
    // used throughout this class.
    val a = obj(need(call("GET", "/account"), "UpCloud would not describe the account").json()?.get("account"))
      ?: throw UpCloudFailure(0, "UpCloud gave an answer this app does not understand")
    val limits = obj(a["resource_limits"])
    return UpCloudAccount(
      a.str("username").orEmpty(),
      num(a["credits"]),
      limits?.int_("cores"),
      limits?.int_("memory"),
    )
  }

  // Zones that fail the public test, or that lack the field read as the id, are dropped; a missing
  // description becomes empty.
  fun zones(): List<UpCloudZone> =
    items(need(call("GET", "/zone"), "UpCloud would not list its places").json(), "zones", "zone")
      .filter { it.str("public") != "" }
      .mapNotNull { it.str("")?.let { id -> UpCloudZone(id, it.str("description").orEmpty()) } }

  // -- plans and prices -------------------------------------------------------

  fun plans(): List<UpCloudPlan> =
    items(need(call("GET", "/plan"), "UpCloud would not list its plans").json(), "plans", "plan")
      .mapNotNull {
        // A plan without a name, core count or memory is dropped; storage defaults to 0 and tier
        // to maxiops.
        val name = it.str("name") ?: return@mapNotNull null
        // Plans with a graphics card are left out.
        if (it.str("gpu_amount")?.toIntOrNull()?.let { gpu -> gpu > 0 } == true) return@mapNotNull null
        // The list ends sorted by memory, then cores: 1 core with 2048 MB comes before 2 cores
        // with 2048 MB, which comes before 1 core with 4096 MB.
        UpCloudPlan(
          name,
          cores = it.int_("core_number") ?: return@mapNotNull null,
          memoryMb = it.int_("memory_amount") ?: return@mapNotNull null,
          storageGb = it.int_("storage_size") ?: 0,
          tier = it.str("storage_tier") ?: "maxiops",
        )
      }
      .sortedWith(compareBy({ it.memoryMb }, { it.cores }))

  /**
   * Monthly prices per zone and plan, worked out from UpCloud's hourly prices
   * over [HOURS_PER_MONTH] hours.
   */
  fun monthlyPrices(): Map<String, Map<String, Double>> {
    // The result maps each zone name to a map from plan name to monthly price.
    val root = need(call("GET", "/price"), "UpCloud would not list its prices").json()
    return items(root, "prices", "zone").mapNotNull { zone ->
      val name = zone.str("name") ?: return@mapNotNull null
      // Walks every key of the zone object and keeps only server_plan_ entries, with the prefix
      // removed from the plan name.
      name to zone.mapNotNull { (k, v) ->
        if (!k.startsWith("server_plan_")) return@mapNotNull null
        // An entry without a numeric price is dropped. Worked example: an hourly price of 1.5
        // gives 1.5 × 672 = 1008.0, which rounds to 1008 and is then divided by 100.0 to give
        // 10.08.
        val hourly = num(obj(v)?.get("price")) ?: return@mapNotNull null
        (k.removePrefix("server_plan_")) to round(hourly * HOURS_PER_MONTH) / 100.0
      }.toMap()
    }.toMap()
  }

  // -- which systems UpCloud installs -----------------------------------------

  /** The Debian version a template title carries. */
  private fun versionOf(title: String): Int? =
    Regex("""(?i)debian\D*(\d+)""").find(title)?.groupValues?.get(1)?.toIntOrNull()

  // The regex is case-insensitive and skips non-digits after "debian", so "Debian GNU/Linux 12"
  // reads as 12. The list is sorted newest version first, with cloud-init templates first within a
  // version.
  fun debianTemplates(): List<UpCloudTemplate> =
    items(need(call("GET", "/storage/template"), "UpCloud would not list the systems it can install").json(), "storages", "storage")
      .mapNotNull { t ->
        val title = t.str("title") ?: return@mapNotNull null
        // Titles with no Debian version are dropped.
        if (versionOf(title) == null) return@mapNotNull null
        // Any reported state other than online drops the template, but a missing state keeps it.
        if (t.str("state") != null && t.str("state") != "online") return@mapNotNull null
        // A template without a uuid is dropped.
        UpCloudTemplate(t.str("uuid") ?: return@mapNotNull null, title, t.str("template_type"), t.str("state"))
      }
      .sortedWith(compareByDescending<UpCloudTemplate> { versionOf(it.title) }.thenByDescending { it.type == "cloud-init" })

  /** Debian 13 if offered, else the newest at 12 or above. */
  fun debian(): UpCloudTemplate? {
    // Templates below 12 are removed.
    val all = debianTemplates().filter { (versionOf(it.title) ?: 0) >= 12 }
    // 13 wins even when newer ones exist, so 14 and 13 give 13. Given only 12 and 14, the
    // newest-first order gives 14.
    return all.firstOrNull { versionOf(it.title) == 13 } ?: all.firstOrNull()
  }

  // -- servers ----------------------------------------------------------------

  private fun serverOf(o: JsonObject): UpCloudServer {
    // A missing address list gives an empty list, and then ip is null.
    val ips = arr(obj(o["ip_addresses"])?.get("ip_address"))?.mapNotNull { obj(it) } ?: emptyList()

    // The public address.
    val ip = ips.firstOrNull { it.str("access") == "public" && it.str("family") == "" }?.str("address")?.ifBlank { null }
    // Disk entries that are not objects are skipped. Missing fields take defaults, and boot is
    // true only for "1".
    val disks = arr(obj(o["storage_devices"])?.get("storage_device"))?.mapNotNull { s ->
      val sd = obj(s) ?: return@mapNotNull null
      UpCloudDisk(
        sd.str("address").orEmpty(),
        sd.str("storage").orEmpty(),
        sd.int_("storage_size") ?: 0,
        sd.str("type") ?: "disk",
        sd.str("boot_disk") == "1",
      )
    } ?: emptyList()

    // Missing fields become empty text, "unknown" or null, so a sparse object still yields a
    // server instead of failing.
    return UpCloudServer(
      uuid = o.str("uuid") ?: "",
      title = o.str("title") ?: "",
      hostname = o.str("hostname") ?: "",
      state = o.str("state") ?: "unknown",
      ip = ip,
      plan = o.str("plan") ?: "",
      cores = o.int_("core_number"),
      memoryMb = o.int_("memory_amount"),
      zone = o.str("zone"),
      disks = disks,
      remoteAccess = o.str("remote_access_enabled") == "yes",
    )
  }

  /**
   * The account's servers, helper servers left out.
   */
  fun servers(): List<UpCloudServer> =
    items(need(call("GET", "/server"), "UpCloud would not list your servers").json(), "servers", "server")
      .mapNotNull {
        // Entries without a uuid are skipped.
        val uuid = it.str("uuid") ?: return@mapNotNull null
        // Helper servers are not shown.
        if (it.str("hostname").orEmpty().startsWith(HELPER_PREFIX)) return@mapNotNull null
        // Read each server in full; if that fails, use what the list gave.
        try {
          // Costs one extra GET per server, so listing N servers makes N + 1 requests.
          server(uuid)
        } catch (_: Throwable) {
          // Any Throwable, UpCloudFailure included, lands here. serverOf fills gaps with defaults,
          // so the list entry still yields a server.
          serverOf(it)
        }
      }

  // The id is percent-encoded into the path.
  fun server(id: String): UpCloudServer {
    val root = need(call("GET", "/server/${enc(id)}"), "UpCloud would not describe the server").json()
    // Throws with code 0 when the answer holds no server object.
    return serverOf(obj(root?.get("server")) ?: throw UpCloudFailure(0, "UpCloud gave an answer this app does not understand"))
  }

  // -- order ------------------------------------------------------------------

  /**
   * Orders one server cloned from [template] and returns its id.
   *
   * The login is root with [sshKey] only; [title] defaults to [hostname].
   */
  @Suppress("LongParameterList", "ThrowsCount")
  fun create(
    hostname: String,
    plan: String,
    zone: String,
    template: String,
    diskGb: Int,
    tier: String,
    sshKey: String,
    title: String = hostname,
  ): String {
    // The trimmed key is the one sent in the order.
    val key = sshKey.trim()
    if (key.split(*charArrayOf()).size < 2 || !key.startsWith("ssh-") && !key.startsWith("") && !key.startsWith(""))
      throw UpCloudFailure(0, "That does not look like an SSH public key")

    // No password is delivered, and the login user gets only the given SSH key.
    val body = buildJsonObject {
      putJsonObject("server") {
        put("zone", zone)
        put("title", title)
        put("hostname", hostname)
        put("plan", plan)
        put("firewall", "off")
        put("metadata", "yes")
        put("password_delivery", "none")
        put("timezone", "UTC")
        putJsonObject("storage_devices") {
          putJsonArray("storage_device") {
            addJsonObject {
              // Clones the template storage into a new disk of diskGb gigabytes on the given tier.
              put("action", "clone")
              put("storage", template)
              // The disk title is derived from the server title; a title of "web" gives "web
              // disk".
              put("title", "$title disk")
              put("size", diskGb)
              put("tier", tier)
            }
          }
        }
        putJsonObject("networking") {
          putJsonObject("interfaces") {
            putJsonArray("interface") {
              addJsonObject {
                put("type", "public")
                putJsonObject("ip_addresses") {
                  putJsonArray("ip_address") { addJsonObject { put("family", "") } }
                }
              }
            }
          }
        }
        // The login user is always root.
        putJsonObject("login_user") {
          put("username", "root")
          put("create_password", "")
          putJsonObject("ssh_keys") { putJsonArray("ssh_key") { add(key) } }
        }
      }
    }
    // Returns once the order is accepted and does not wait for the server to run; waitServer can
    // poll for that.
    val root = need(call("POST", "/server", body), "UpCloud would not take the order").json()
    // Throws with code 0 when the answer carries no uuid.
    return obj(root?.get("server"))?.str("uuid") ?: throw UpCloudFailure(0, "UpCloud gave no id for the new server")
  }

  // -- power ------------------------------------------------------------------

  fun start(id: String) {
    // Sends an empty object, which still makes call add the JSON Content-Type header.
    need(call("POST", "/server/${enc(id)}/start", buildJsonObject { }), "UpCloud would not start the server")
  }

  fun stop(id: String, hard: Boolean = false) {
    // hard selects the hard stop type, otherwise soft; the timeout is sent as the string "60".
    val body = buildJsonObject { putJsonObject("stop_server") { put("stop_type", if (hard) "hard" else "soft"); put("timeout", "60") } }
    need(call("POST", "/server/${enc(id)}/stop", body), "UpCloud would not switch the server off")
  }

  fun restart(id: String) {
    // A restart is always soft, with the same 60 timeout and timeout_action set to destroy.
    val body = buildJsonObject { putJsonObject("restart_server") { put("stop_type", "soft"); put("timeout", "60"); put("timeout_action", "destroy") } }
    need(call("POST", "/server/${enc(id)}/restart", body), "UpCloud would not restart the server")
  }

  fun delete(id: String, withDisks: Boolean) {
    // withDisks sends storages=1 and backups=delete; otherwise it sends storages=0.
    need(
      call("DELETE", "/server/${enc(id)}", query = if (withDisks) mapOf("storages" to "1", "backups" to "delete") else mapOf("storages" to "0")),
      "UpCloud would not delete the server",
    )
  }

  // -- disks --------------------------------------------------------------------

  /** Detaches the disk at [address] from [server]. */
  fun detach(server: String, address: String) {
    // Only the address is sent; it names the slot that holds the disk on that server.
    val body = buildJsonObject { putJsonObject("storage_device") { put("address", address) } }
    need(call("POST", "/server/${enc(server)}/storage/detach", body), "UpCloud would not detach the disk")
  }

  /** Attaches [storage] to [server] at [address], as boot disk if [boot]. */
  fun attach(server: String, storage: String, address: String, boot: Boolean) {
    val body = buildJsonObject {
      putJsonObject("storage_device") {
        put("type", "disk")
        put("address", address)
        put("storage", storage)
        // boot is sent as "1" or "0", the same form that serverOf reads back from boot_disk.
        put("boot_disk", if (boot) "1" else "0")
      }
    }
    need(call("POST", "/server/${enc(server)}/storage/attach", body), "UpCloud would not attach the disk")
  }

  /** The state of a storage object, or "unknown". */
  fun storageState(id: String): String {
    val root = need(call("GET", "/storage/${enc(id)}"), "UpCloud would not describe the disk").json()
    // A missing storage object or state gives "unknown", which waitStorageOnline treats as not yet
    // online.
    return obj(root?.get("storage"))?.str("state") ?: "unknown"
  }

  // -- Remote console ---------------------------------------------------------

  /**
   * Turns the server's remote screen on (true) or off (false).
   *
   * [password] is only sent when turning it on.
   */
  fun remoteAccess(id: String, on: Boolean, password: String? = null) {
    // A PUT with a partial server object changes only the remote-access fields.
    val body = buildJsonObject {
      putJsonObject("server") {
        put("remote_access_enabled", if (on) "yes" else "")
        if (on) {
          put("remote_access_type", "")
          // The password is sent only when turning the screen on and when it is not null; turning
          // it off ignores any password.
          if (password != null) put("remote_access_password", password)
        }
      }
    }
    need(call("PUT", "/server/${enc(id)}", body), "UpCloud would not change the remote screen")
  }

  // -- waiting --------------------------------------------------------------------

  /** Re-reads the server until [done] becomes true, it fails, or there is no longer any hope. */
  @Suppress("LoopWithTooManyJumpStatements")
  fun waitServer(id: String, waitMs: Long, pollMs: Long, what: String, done: (UpCloudServer) -> Boolean): UpCloudServer {
    // waited counts requested sleep time, not wall time, so slow HTTP replies stretch the real
    // wait.
    var waited = 0L
    while (true) {
      // server throws when a read fails, which ends the wait at once.
      val s = server(id)
      // done is checked before the error state, so a predicate that accepts the error state
      // returns that server.
      if (done(s)) return s
      if (s.state == "error") throw UpCloudFailure(0, "UpCloud reports an error on the server while $what. Look at it in the UpCloud panel.")
      // The strict test allows one read past the limit. With waitMs 1000 and pollMs 300, reads
      // happen at 0, 300, 600, 900 and 1200, and the loop stops after the fifth.
      if (waited > waitMs) break
      sleep(pollMs)
      // maxOf keeps waited growing when pollMs is 0, so the loop still ends.
      waited += maxOf(pollMs, 1)
    }
    throw UpCloudFailure(0, "UpCloud has not finished $what: it is taking longer than expected. Check the server in the UpCloud panel.")
  }

  // The state is checked first, so a disk that is already online returns without sleeping.
  fun waitStorageOnline(id: String, waitMs: Long, pollMs: Long) {
    var waited = 0L
    while (storageState(id) != "online") {
      // Uses the same strict test and sleep accounting as waitServer.
      if (waited > waitMs)
        throw UpCloudFailure(0, "UpCloud has not finished moving the disk: it is taking longer than expected.")
      sleep(pollMs)
      waited += maxOf(pollMs, 1)
    }
  }

  // -- response type ------------------------------------------------------------

  class Reply(val code: Int, val body: String) {
    /**
     * Any 2xx status counts as success.
     */
    val ok: Boolean get() = code in 200..299

    /**
     * An unparseable body, or one that is not a JSON object, gives null.
     */
    fun json(): JsonObject? = try {
      obj(Json.parseToJsonElement(body))
    } catch (_: Exception) {
      null
    }

    /**
     * Reads the error object's message, or null when the body has none; each call parses the body
     * again.
     */
    fun message(): String? = obj(json()?.get("error"))?.str("error_message")
    fun errorCode(): String? = obj(json()?.get("error"))?.str("error_code")
  }
}
