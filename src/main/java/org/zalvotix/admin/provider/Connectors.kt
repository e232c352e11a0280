/*
 * Checks whether a provider accepts the credentials typed into a form, and turns the answer into a
 * CheckResult carrying a message for the user. check looks the provider up, trims and requires its
 * fields, and picks a base URL. It then branches on the id to one request or API helper per
 * provider. Most JSON providers share bearer to map HTTP status codes to messages, and Namecheap's
 * XML is read with regexes in namecheap. Njalla and Contabo catch their own failure types. Any
 * other exception becomes an offline result. namecheapCannotUseApi compares strings with
 * NC_API_OFF and NC_IP_OFF, so namecheap must return those constants unchanged.
 */
package org.zalvotix.admin.provider

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.contabo.ContaboApi
import org.zalvotix.admin.contabo.ContaboKeys
import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.njalla.NjallaFailure
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

/**
 * Checks that a provider accepts the keys someone typed in. One function for
 * every provider, so the screen doesn't grow a branch per host.
 *
 * Namecheap answers in XML rather than JSON, so it lives below in [namecheap].
 */
object Connectors {

    /**
     * Base URLs keyed by provider id, used only when the caller's bases map has no entry for that
     * id. Mullvad has no entry because its check makes no request.
     */
    val defaultBases = mapOf(
        "desec" to "https://desec.io/api/v1",
        "hetzner-cloud" to "https://api.hetzner.cloud/v1",
        "upcloud" to "https://api.upcloud.com/1.3",
        "digitalocean" to "https://api.digitalocean.com/v2",
        "backblaze-b2" to "https://api.backblazeb2.com/b2api/v3",
        "namecheap" to "https://api.namecheap.com",
        "contabo" to "https://api.contabo.com",
        "njalla" to "https://njal.la/api/1/",
        "porkbun" to "https://api.porkbun.com/api/json/v3",
        "hetzner-dns" to "https://dns.hetzner.com/api/v1",
    )

    /**
     * bases overrides defaultBases per provider id. Each branch ends in a CheckResult rather than
     * throwing, because the outer catch turns stray exceptions into an offline result.
     */
    fun check(id: String, http: Http, values: Map<String, String>, bases: Map<String, String> = emptyMap()): CheckResult {
        val info = ProviderCatalogue.byId(id)
            ?: return CheckResult(false, "${Brand.name} does not know that provider.")

        // The trimmed copy is used everywhere below, so a value of only spaces counts as empty.
        // The getValue calls further down rely on this loop having found every field the catalogue
        // lists for the provider.
        val v = values.mapValues { it.value.trim() }
        info.fields.forEach { field ->
            if (v[field.key].isNullOrEmpty()) {
                // The return inside the inline forEach leaves check itself, so only the first
                // empty field is reported; a label "Token" reads "Fill in token first."
                return CheckResult(false, "Fill in ${field.label.lowercaseFirst()} first.")
            }
        }

        val base = (bases[id] ?: defaultBases[id] ?: "").trimEnd('/')

        // The inner catches for NjallaFailure and HostFailure run first; anything they do not
        // catch reaches the outer catch and is reported as unreachable.
        return try {
            when (id) {
                "hetzner-cloud" -> bearer(info, http.request(
                    "GET", "$base/servers?per_page=1", bearerHeaders(v.getValue("token")), "",
                )) { "Hetzner accepts the token" }

                "hetzner-dns" -> bearer(info, http.request(
                    "GET", "$base/zones?per_page=1",
                    mapOf("Auth-API-Token" to v.getValue("token"), "Accept" to "application/json"), "",
                )) { r ->
                    val total = (((parse(r.body) as? JsonObject)?.get("meta") as? JsonObject)
                        ?.get("pagination") as? JsonObject)?.get("total_entries")?.jsonPrimitive?.intOrNull
                    "Hetzner DNS accepts the token" + (total?.let { " \u00b7 ${count(it, "domain")}" } ?: "")
                }

                "porkbun" -> {
                    // Porkbun takes the keys in the body and reports success in a
                    // status word, so the word is read before the code.
                    val r = http.request(
                        "POST", "$base/ping",
                        mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                        buildJsonObject {
                            // Porkbun reads both keys from the JSON body rather than from headers.
                            put("apikey", v.getValue("apiKey"))
                            put("secretapikey", v.getValue("secretKey"))
                        }.toString(),
                    )
                    // parse gives null for a body that is not JSON, so obj and status are both
                    // null for an HTML error page.
                    val obj = parse(r.body) as? JsonObject
                    val status = obj?.get("status")?.jsonPrimitive?.contentOrNull
                    when {
                        // A "SUCCESS" status wins whatever the HTTP code was.
                        status == "SUCCESS" -> CheckResult(true, "Porkbun accepts the keys")
                        r.code == 429 -> CheckResult(false, "Porkbun says too many requests. Wait a minute and try again.")
                        // A 5xx status counts as a server error only when the body is not JSON; a
                        // 5xx with a JSON body falls through to the rejected-keys message.
                        r.code >= 500 && obj == null ->
                            CheckResult(false, "Porkbun answered with an error (${r.code}). Try again in a little while.")
                        else -> CheckResult(false, "Porkbun does not accept these keys. " +
                            "Check you copied both in full, and that API access is switched on for your account.")
                    }
                }

                "njalla" -> {
                    // Either list working is enough; only both failing counts as a failure.
                    val api = NjallaApi(http, v.getValue("token"), base)
                    // runCatching holds each list's failure so the other list is still tried.
                    try {
                        val domains = runCatching { api.domains().size }
                        val servers = runCatching { api.servers().size }
                        // When both lists fail, the domains error is the one rethrown. If it is a
                        // NjallaFailure it is handled below; any other type goes to the outer
                        // catch as offline.
                        val error = domains.exceptionOrNull() ?: servers.exceptionOrNull()
                        if (domains.isFailure && servers.isFailure) throw error!!
                        // Only the lists that succeeded are counted: 3 domains with a failed
                        // server list gives "Njalla accepts the token · 3 domains".
                        val counts = listOfNotNull(
                            domains.getOrNull()?.let { count(it, "domain") },
                            servers.getOrNull()?.let { count(it, "server") },
                        )
                        CheckResult(true, "Njalla accepts the token · ${counts.joinToString(", ")}")
                    } catch (failure: NjallaFailure) {
                        // Server errors get a retry message; other failures show the failure's own
                        // message when it has one.
                        val message = if (failure.code in 500..599) {
                            "Njalla answered with an error (${failure.code}). Try again in a little while."
                        } else {
                            failure.message ?: "Njalla does not accept this token."
                        }
                        CheckResult(false, message)
                    }
                }

                "upcloud" -> bearer(info, http.request("GET", "$base/account", bearerHeaders(v.getValue("token")), "")) { r ->
                    val who = (parse(r.body) as? JsonObject)?.get("account")?.jsonObject
                        ?.get("username")?.jsonPrimitive?.contentOrNull
                    "UpCloud accepts the token" + (who?.let { " \u00b7 account $it" } ?: "")
                }

                "digitalocean" -> bearer(info, http.request("GET", "$base/account", bearerHeaders(v.getValue("token")), "")) { r ->
                    val status = (parse(r.body) as? JsonObject)?.get("account")?.jsonObject
                        ?.get("status")?.jsonPrimitive?.contentOrNull
                    "DigitalOcean accepts the token" + if (status == "active") " \u00b7 account active" else ""
                }

                "backblaze-b2" -> {
                    // Backblaze takes HTTP Basic auth, which is the base64 of "keyId:key"; the
                    // result is still routed through bearer for its status-code messages.
                    val creds = Base64.encode("${v["keyId"]}:${v["key"]}".encodeToByteArray())
                    bearer(info, http.request("GET", "$base/b2_authorize_account", mapOf("Authorization" to "Basic $creds"), "")) { r ->
                        val bucket = (parse(r.body) as? JsonObject)?.get("apiInfo")?.jsonObject
                            ?.get("storageApi")?.jsonObject?.get("bucketName")?.jsonPrimitive?.contentOrNull
                        "Backblaze accepts the key" + (bucket?.let { " \u00b7 bucket \"$it\"" } ?: "")
                    }
                }

                "desec" -> bearer(info, http.request(
                    "GET", "$base/domains/",
                    mapOf("Authorization" to "Token ${v["token"]}", "Accept" to "application/json"), "",
                )) { r ->
                    val total = (parse(r.body) as? JsonArray)?.size
                    "deSEC accepts the token" + (total?.let { " \u00b7 ${count(it, "domain")}" } ?: "")
                }

                "contabo" -> {
                    // ContaboApi receives the raw override from bases rather than the resolved
                    // base, so it is null when the caller gave none.
                    val api = ContaboApi.at(
                        http,
                        ContaboKeys(
                            v.getValue("clientId"), v.getValue("clientSecret"),
                            v.getValue("apiUser"), v.getValue("apiPassword"),
                        ),
                        { 0L },
                        bases[id],
                    )
                    // The check lists the servers and reports how many there are.
                    try {
                        // api.check yields the number of servers, which count formats as "1
                        // server" or "N servers".
                        val servers = api.check()
                        CheckResult(true, "Contabo accepts the logins · ${count(servers, "server")}")
                    } catch (failure: HostFailure) {
                        // Contabo failures surface as HostFailure with a status code, mapped here
                        // the way bearer maps plain responses.
                        val message = when (failure.code) {
                            403 -> "Contabo accepts the login but it is not allowed to list servers. Check the API is switched on for the account."
                            429 -> "Contabo says too many requests. Wait a minute and try again."
                            in 500..599 -> "Contabo answered with an error (${failure.code}). Try again in a little while."
                            else -> failure.message ?: "Contabo does not accept these logins."
                        }
                        CheckResult(false, message)
                    }
                }

                "namecheap" -> namecheap(info, http, base, v)

                "mullvad" -> {
                    // Mullvad has no way to ask whether an account number is real,
                    // so only its shape is checked.
                    val n = v.getValue("account")
                    // Both counts must be 16, so the value is exactly 16 digits with only
                    // whitespace between them. "1234 5678 9012 3456" passes, while a hyphenated
                    // form has 19 non-whitespace characters and fails.
                    if (n.filter { it.isDigit() }.length == 16 && n.filter { !it.isWhitespace() }.length == 16) {
                        CheckResult(true, "Saved. Mullvad offers no way to check an account number, so only its shape was checked.", false)
                    } else {
                        CheckResult(false, "A Mullvad account number is 16 digits.")
                    }
                }

                else -> CheckResult(false, "${Brand.name} cannot check ${info.name} yet.")
            }
        } catch (e: Exception) {
            // Anything thrown on the way means the provider could not be reached.
            CheckResult(false, "Couldn't reach ${info.name}. Check your internet connection and try again.", offline = true)
        }
    }

    /** The two answers that mean Namecheap's API cannot be used from here. */
    const val NC_API_OFF = "Namecheap does not accept the key. It is wrong, or Namecheap has not turned " +
        "its API on for this account. It only does that for accounts with \$50 in them, 20 " +
        "domains or \$50 spent in the last 2 years."
    /**
     * Like NC_API_OFF, this exact text is what namecheapCannotUseApi matches, so editing the
     * wording here keeps the match working while any copy of the text elsewhere would not.
     */
    const val NC_IP_OFF = "Namecheap does not accept requests from that address. Add this computer's " +
        "public address to the allowed list on Namecheap's API page, and type the same one here."

    /** True when [message] is one of [NC_API_OFF] and [NC_IP_OFF]. */
    fun namecheapCannotUseApi(message: String): Boolean = message == NC_API_OFF || message == NC_IP_OFF

    /**
     * Sends a getBalances command as a form POST and reads the XML reply with regexes rather than
     * an XML parser.
     */
    private fun namecheap(info: ProviderInfo, http: Http, base: String, v: Map<String, String>): CheckResult {

        // Percent-encodes each UTF-8 byte except the unreserved letters, digits and "-_.~". A
        // space becomes "%20" and "é" becomes "%C3%A9", because bytes of 0x80 and above map to
        // characters outside the kept ranges.
        fun enc(s: String): String = buildString {
            for (b in s.encodeToByteArray()) {
                val c = b.toInt() and 0xFF
                val ch = c.toChar()
                if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in "-_.~") {
                    append(ch)
                } else {
                    append('%')
                    append("0123456789ABCDEF"[c shr 4])
                    append("0123456789ABCDEF"[c and 0xF])
                }
            }
        }

        // The API user is sent both as ApiUser and as UserName. ClientIp must match an address
        // allowed on the account, which is what NC_IP_OFF explains.
        val body = listOf(
            "ApiUser" to v.getValue("apiUser"),
            "ApiKey" to v.getValue("apiKey"),
            "UserName" to v.getValue("apiUser"),
            "ClientIp" to v.getValue("clientIp"),
            "Command" to "namecheap.users.getBalances",
        ).joinToString("&") { (k, value) -> "$k=${enc(value)}" }

        val r = http.request(
            "POST", "$base/xml.response",
            mapOf("Content-Type" to "application/x-www-form-urlencoded"), body,
        )
        // A non-2xx reply is treated as a server error before any XML is read.
        if (r.code !in 200..299) return CheckResult(false, "Namecheap answered with an error (${r.code}). Try again in a little while.")

        // Reads the Status attribute of the ApiResponse element; a missing element gives null and
        // falls through to the error handling.
        val status = Regex("<ApiResponse[^>]*Status=\"(\\w+)\"").find(r.body)?.groupValues?.get(1)
        if (status == "OK") {
            // The balance is shown as the raw attribute text, and is left out if the attribute is
            // absent.
            val bal = Regex("AvailableBalance=\"([^\"]*)\"").find(r.body)?.groupValues?.get(1)
            return CheckResult(true, "Namecheap accepts the key" + (bal?.let { " \u00b7 balance $it" } ?: ""))
        }

        // Only the first Error element is used; with none, err is empty and the final branch says
        // "Namecheap refused the request."
        val err = Regex("<Error[^>]*>([^<]*)</Error>").find(r.body)?.groupValues?.get(1).orEmpty()
        // The error number is checked before the text, so the known numbers decide even when the
        // wording differs.
        val num = Regex("<Error[^>]*Number=\"(\\d+)\"").find(r.body)?.groupValues?.get(1)

        val lower = err.lowercase()
        // The branches are tried in order. An error that mentions an invalid IP and the API key
        // together is reported as the IP problem, and the broad "access" keyword check comes last
        // among the specific cases.
        return when {
            num == "1011102" || lower.contains("api access has not been enabled") ->
                CheckResult(false, NC_API_OFF)
            num == "1011147" || num == "1011150" || lower.contains("invalid request ip") ||
                (lower.contains("ip") && (lower.contains("whitelist") || lower.contains("not")
                    || lower.contains("invalid"))) ->
                CheckResult(false, NC_IP_OFF)
            "apikey" in lower.replace(" ", "") || lower.contains("api key") || lower.contains("username") ||
                "apiuser" in lower.replace(" ", "") ->
                CheckResult(false, "Namecheap does not accept the username or key. Check both were copied exactly.")
            // This keyword check catches remaining enable, disabled or access wording that the
            // number checks above missed.
            lower.contains("enable") || lower.contains("disabled") || lower.contains("access") ->
                CheckResult(false, "API access is not switched on for this account, or it is not eligible yet. See the note under the steps.")
            else -> CheckResult(false, "Namecheap refused the request" + (if (err.isNotBlank()) ": ${err.take(120)}" else "."))
        }
    }

    /**
     * Bearer-token headers shared by the Hetzner Cloud, UpCloud and DigitalOcean checks.
     */
    private fun bearerHeaders(token: String) =
        mapOf("Authorization" to "Bearer $token", "Accept" to "application/json")

    /**
     * Maps a response's status to a result with provider-named messages. The ok lambda runs only
     * for 2xx, so it may assume the request succeeded but must still cope with a body it cannot
     * parse.
     */
    private fun bearer(info: ProviderInfo, r: HttpResult, ok: (HttpResult) -> String): CheckResult = when (r.code) {
        in 200..299 -> CheckResult(true, ok(r))
        401 -> CheckResult(false, "${info.name} does not accept this key. Check you copied all of it, and that it has not expired or been deleted.")
        403 -> CheckResult(false, "${info.name} accepts the key but it is not allowed to do this. Make a new one with the rights listed in the steps.")
        429 -> CheckResult(false, "${info.name} says too many requests. Wait a minute and try again.")
        else -> CheckResult(false, "${info.name} answered with an error (${r.code}). Try again in a little while.")
    }

    /**
     * Returns null instead of throwing, so a malformed success body only drops the extra detail
     * from the message.
     */
    private fun parse(body: String): JsonElement? = try {
        Json.parseToJsonElement(body)
    } catch (_: Exception) {
        null
    }

    /**
     * count(1, "domain") gives "1 domain", while count(0, "domain") and count(2, "domain") give "0
     * domains" and "2 domains".
     */
    private fun count(n: Int, one: String, many: String = "${one}s") = if (n == 1) "1 $one" else "$n $many"

    /**
     * Only the first character is lowercased, so the label reads naturally after "Fill in".
     */
    private fun String.lowercaseFirst() =
        if (isEmpty()) this else this[0].lowercase() + substring(1)
}
