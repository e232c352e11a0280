package org.zalvotix.admin.alphavps

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

import org.zalvotix.admin.brand.Brand

/**
 * Works the AlphaVPS client area through the window: every read and action is
 * run by the injected __lpAv script inside the page.
 */
class AlphaVpsSession(
  private val page: AvPage,
  private val script: String,
  private val sleep: (Long) -> Unit,
) {
  val address: String? get() = page.address
  val alive: Boolean get() = page.alive


  /** Quotes a value as a JSON string literal for the page script. */
  private fun quote(s: String): String =
    JsonPrimitive(s).toString()

  private fun obj(raw: String?): JsonObject? = try {
    raw?.let { Json.parseToJsonElement(it) } as? JsonObject
  } catch (_: Exception) { null }

  private fun ensureScript() {
    // A page load drops the script, so this checks for it before each use and injects it only when
    // it is missing. The trailing 'ok' gives eval a string result.
    if (page.eval("String(typeof __lpAv)") == "undefined")
      page.eval("$script;'ok'")
  }

  /** What is on screen, or null when the window is not on AlphaVPS. */
  fun probe(): AvProbe? {
    if (!AlphaVps.trustedHost(page.address)) return null
    ensureScript()
    val r = obj(page.eval("__lpAv.probe()")) ?: return null
    return AvProbe(
      (r["page"] as? JsonPrimitive)?.contentOrNull ?: "other",
      (r["url"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
    )
  }

  /** Waits for the client area; false if the window closes or maxMs runs out first. */
  fun awaitSignedIn(ask: (String?) -> Unit, maxMs: Long): Boolean {
    var waited = 0L
    // Starting far below zero lets the first pass open START at once. After that it reopens at
    // most every 15 seconds, and only while the window is idle and off AlphaVPS.
    var lastOpen = -100_000L
    while (waited <= maxMs && page.alive) {
      val p = probe()
      // ask(null) clears any prompt shown earlier.
      if (p?.page == "client") { ask(null); return true }
      when {
        p?.page == "challenge" ->
          ask("AlphaVPS wants to check you are a person. Complete the check in the window.")
        p?.page == "login" ->
          ask("Sign in to AlphaVPS in the window. ${Brand.name} does the rest.")
        p == null && !page.loading && !AlphaVps.trustedHost(page.address) && waited - lastOpen > 15_000L -> {
          page.go(AlphaVps.START)
          lastOpen = waited
        }
      }
      // Only sleep time is counted, so the real wait can run past maxMs.
      sleep(700L); waited += 700L
    }
    return false
  }

  class Http(val code: Int, val url: String, val text: String)

  private fun checked(h: Http): Http {
    /**
     * A missing or unreadable code becomes 0, which is treated as the page not answering.
     */
    if (h.code == 0)
      throw AvAway("The window is not on AlphaVPS right now.")
    if (AlphaVpsParse.looksLikeCheck(h.code, h.text))
      throw AvNeedsPerson("AlphaVPS wants to check you are a person. Complete the check in the window.")
    /**
     * A reply that ends on the login page means the session has lapsed, so the user is asked to
     * sign in.
     */
    if (h.url.contains("/clients/login", ignoreCase = true) ||
      h.url.contains("rp=/login", ignoreCase = true))
      throw AvNeedsPerson("Sign in to AlphaVPS in the window. ${Brand.name} does the rest.")
    return h
  }


  /** One request made by the page script; call must evaluate to a JSON object with code, url and text. */
  private fun http(call: String): Http {
    if (!page.alive) throw AvAway("The AlphaVPS window was closed.")
    if (!AlphaVps.trustedHost(page.address))
      throw AvAway("The window is not on AlphaVPS right now.")
    ensureScript()
    val r = obj(page.eval(call))
      ?: throw AvAway("The window did not answer.")
    val h = Http(
      code = (r["code"] as? JsonPrimitive)?.intOrNull ?: 0,
      url = (r["url"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
      text = (r["text"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
    )
    return checked(h)
  }

  /** Fetches an allowed client-area page through the window. */
  fun get(path: String): Http {
    require(AlphaVps.getAllowed(path)) { "not an allowed page: $path" }
    return http("__lpAv.get(${quote(path)})")
  }

  /**
   * Posts an allowed action with its form fields to a service's page and
   * parses the JSON reply.
   */
  fun action(serviceId: String, action: String, fields: Map<String, String> = emptyMap()): AlphaVpsParse.Reply {
    require(action in AlphaVps.ACTIONS) { "not an allowed action: $action" }
    // Same 1 to 12 digit limit as getAllowed, so the posted address matches that rule.
    require(serviceId.length in 1..12 && serviceId.all(Char::isDigit)) { "not a service number" }
    // mg-action always comes first, followed by the caller's fields in map order.
    val body = (listOf("mg-action" to action) + fields.toList())
      .joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }
    val h = http(
      "__lpAv.post(${quote("clientarea.php?action=productdetails&id=$serviceId&json=true")}," +
          quote(body) + ")"
    )
    return AlphaVpsParse.reply(h.text)
  }

  /** Percent-encodes the UTF-8 bytes of s, leaving only unreserved characters as they are. */
  private fun enc(s: String): String = buildString {
    for (b in s.encodeToByteArray()) {
      // Bytes are signed, so masking with 0xff keeps them in the 0–255 range. For example, "é"
      // encodes as C3 A9 and comes out "%C3%A9", while a space becomes "%20".
      val c = b.toInt().and(0xff).toChar()
      if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in "-_.~") append(c)
      else { append('%'); append("0123456789ABCDEF"[b.toInt().and(0xf0) shr 4]); append("0123456789ABCDEF"[b.toInt().and(0xf)]) }
    }
  }

  fun storeGroup(group: String): List<StorePlan> =
    AlphaVpsParse.storePlans(get("store/$group").text, group)

  /** A plan's order page, parsed. */
  fun orderForm(planPath: String): OrderForm =
    AlphaVpsParse.orderForm(get("store/$planPath").text)

  /** Empties the cart. */
  fun emptyCart() { get("cart.php?a=empty") }

  fun services(): List<AlphaVpsParse.Service> =
    AlphaVpsParse.services(get(AlphaVps.SERVICES).text)

  /** The name given to a service, read off its page. */
  fun serviceLabel(id: String): String? =
    AlphaVpsParse.labelOnPage(get("clientarea.php?action=productdetails&id=$id").text)

  /** An instance's details, from the detailsVM action. */
  fun details(id: String): AlphaVpsParse.Details? =
    AlphaVpsParse.details(action(id, "detailsVM"))

  /** Switches rescue mode on and returns where to log in. */
  fun rescueOn(id: String): AlphaVpsParse.Rescue {
    val r = action(id, "rescueModeEnable", mapOf("rescueMode" to "1"))
    // An error in the reply is raised before any attempt to read login details.
    r.error?.let { throw AvRefused(it) }
    return AlphaVpsParse.rescue(r)
      ?: throw AvRefused("AlphaVPS switched rescue mode on but its answer did not show where to log in.")
  }

  fun rescueOff(id: String) {
    action(id, "rescueModeDisable", mapOf("rescueMode" to "1")).let { r ->
      r.error?.let { throw AvRefused(it) }
    }
  }


  /**
   * Opens a plan's page and waits until the window reaches the cart's product
   * configuration; false if the window closes or maxMs runs out first.
   */
  fun openOrderForm(planPath: String, maxMs: Long = 40_000): Boolean {
    page.go(AlphaVps.planUrl(planPath))
    var w = 0L
    while (w <= maxMs && page.alive) {
      val addr = page.address.orEmpty()
      // While off AlphaVPS the loop only waits, so a redirect through another host does not end
      // it.
      if (!AlphaVps.trustedHost(addr)) {
      } else if (addr.contains("cart.php") && addr.contains("confproduct") && !page.loading)
        return true
      else if (addr.contains("/login", ignoreCase = true) && !page.loading)
        throw AvNeedsPerson("Sign in to AlphaVPS in the window. ${Brand.name} does the rest.")
      sleep(400L); w += 400L
    }
    return false
  }

  /**
   * An unreadable reply yields an all-false, empty state rather than an exception.
   */
  private fun state(raw: String?): OrderState = obj(raw)?.let {
    OrderState(
      it["onForm"].bool(),
      it["label"].str(),
      it["os"].str(),
      it["place"].str(),
      it["cycle"].str(),
      it["osFound"].bool(),
      it["placeFound"].bool(),
      (it["cartItems"] as? JsonPrimitive)?.intOrNull ?: 0,
    )
  } ?: OrderState(false, "", "", "", "", false, false)

  private fun JsonElement?.str(): String =
    (this as? JsonPrimitive)?.contentOrNull.orEmpty()
  private fun JsonElement?.bool(): Boolean =
    (this as? JsonPrimitive)?.booleanOrNull == true

  /** Sets the order form's label, system, place and billing cycle. */
  fun fillOrder(label: String, os: String, place: String, cycle: String): OrderState {
    if (!AlphaVps.trustedHost(page.address))
      throw AvAway("The window is not on AlphaVPS right now.")
    ensureScript()
    val arg = buildJsonObject {
      put("label", label); put("os", os); put("place", place); put("cycle", cycle)
    }.toString()
    return state(page.eval("__lpAv.fillOrder(${quote(arg)})"))
  }

  /**
   * Off AlphaVPS this returns the empty state without touching the page.
   */
  fun orderState(): OrderState = if (!AlphaVps.trustedHost(page.address))
    OrderState(false, "", "", "", "", false, false)
  else { ensureScript(); state(page.eval("__lpAv.orderState()")) }

  fun close() {}  // nothing of the session's own to release
}
