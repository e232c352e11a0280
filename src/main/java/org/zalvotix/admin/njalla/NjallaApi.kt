package org.zalvotix.admin.njalla

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.ovh.arr
import org.zalvotix.admin.ovh.int_
import org.zalvotix.admin.ovh.num
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.ovh.text
import org.zalvotix.admin.platform.Http

/**
 * Client for Njalla's JSON-RPC API: domains, DNS records and servers.
 *
 * Everything here takes a base URL and an `Http`, so it can be pointed at
 * another endpoint than Njalla's own.
 */
class NjallaApi(
    private val http: Http,
    private val token: String,
    val base: String = API,
    /** The wait between task polls, in milliseconds. Injectable so a test controls it. */
    private val sleep: (Long) -> Unit = {},
) {

    private val endpoint = base.trimEnd('/') + "/"

    companion object {
        const val API = "https://njal.la/api/1/"

        const val TOKEN_URL = "https://njal.la/settings/api/"
        const val CREDIT_URL = "https://njal.la/settings/"
        const val TERMS_URL = "https://njal.la/terms/"

        /** The TTL steps offered, from a minute to a day. */
        val TTLS = listOf(60, 300, 900, 3_600, 10_800, 21_600, 86_400)

        /** The MX priorities offered. */
        val PRIORITIES = listOf(0, 1, 5, 10, 20, 30, 40, 50, 60)

        /**
         * The lowest TTL in [TTLS] that is not less than [ttl], or the
         * highest there is.
         */
        fun snapTtl(ttl: Int) = TTLS.firstOrNull { it >= ttl } ?: TTLS.last()

        /**
         * The sentence for a wallet that cannot cover an order, with the
         * numbers in it when there are numbers.
         */
        fun lowBalanceMessage(balance: Double?, need: Double?): String {
            // Figures appear only when both numbers are known.
            val figures = if (balance != null && need != null) {
                " (${euro(balance)} in the wallet, ${euro(need)} needed)"
            } else ""
            return "Your Njalla wallet is too low for this$figures. Add credit, " +
                "then try again. Nothing was charged."
        }

        /** Whole euros without the noise: `€4`, and `€4.50` keeps its cents. */
        fun euro(v: Double): String =
            "\u20AC" + if (v == kotlin.math.floor(v)) v.toLong().toString()
            else "%.2f".format(v)
    }

    /**
     * The answer to one call, kept whole.
     */
    class Reply(val code: Int, val body: String) {
        fun json(): JsonObject? =
            try { Json.parseToJsonElement(body).obj() } catch (_: Exception) { null }
        fun result(): JsonObject? = json()?.get("result").obj()
        fun error(): String? {
            val err = json()?.get("error") ?: return null
            // Prefers `message`, then `data`, then `code`. Otherwise the error's own text is used.
            err.obj()?.let { o -> (o.str("message") ?: o.str("data") ?: o.str("code"))?.let { return it } }
            return err.text()
        }
    }

    /** One JSON-RPC call, and a [NjallaFailure] for anything that is not a
     *  `result`. HTTP 200 with an `error` in it is still a failure. */
    fun call(method: String, params: JsonObject = JsonObject(emptyMap())): JsonObject {
        val payload = buildJsonObject {
            put("method", method)
            put("params", params)
        }.toString()
        val res = try {
            http.request(
                "POST", endpoint,
                mapOf(
                    "Authorization" to "Njalla $token",
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                ),
                payload,
            )
        } catch (_: Exception) {
            // Code 0 marks a failure before any HTTP answer. Every exception from the request is
            // reported as a connection problem.
            throw NjallaFailure(0, "Couldn't reach Njalla. Check your internet connection.")
        }
        val reply = Reply(res.code, res.body)
        val error = reply.error()
        val parsed = reply.json()
        // Success needs a 2xx code, no `error`, a body that parses as a JSON object, and a
        // `result` key. A `result` that is present but not an object comes back as an empty
        // object.
        val ok = res.code in 200..299 && error == null && parsed != null && "result" in parsed
        if (ok) return reply.result() ?: JsonObject(emptyMap())

        val blob = (error ?: "").lowercase()
        fun has(vararg k: String) = k.any { it in blob }
        // `&&` binds tighter than `||`: this is "token" with "invalid" or "unknown", or else any
        // "authoriz"/"authent" in the error text, which also catches "unauthorized".
        val tokenProblem = has("token") && has("invalid", "unknown") || has("authoriz", "authent")
        throw NjallaFailure(
            res.code,
            when {
                // The order of these branches matters. Auth is checked before rate limits and 5xx,
                // and the raw error text is shown only when nothing more specific matched.
                res.code == 401 || res.code == 403 || tokenProblem ->
                    "Njalla does not accept this token" + if (has("method", "permission", "allowed"))
                        ": it is not allowed to do this. Make a token that may use every method."
                    else ". Check it in Providers."

                res.code == 429 || has("rate") && has("limit") ->
                    "Njalla says too many requests. Wait a minute and try again."

                res.code in 500..599 && error == null ->
                    "Njalla answered with an error (${res.code}). Try again in a little while."

                // Cut to 160 characters so a long server message stays readable.
                error != null -> "Njalla said: " + error.take(160)

                parsed == null -> "Njalla gave an answer this app does not understand."

                else -> "Njalla answered with an error (${res.code})."
            },
        )
    }

    /**
     * Parameters, without the nulls.
     */
    private fun params(vararg kv: Pair<String, Any?>) = buildJsonObject {
        // Nulls are dropped, and anything other than Int or Boolean is sent as its string form.
        for ((k, v) in kv) when (v) {
            null -> {}
            is Int -> put(k, v)
            is Boolean -> put(k, v)
            else -> put(k, v.toString())
        }
    }

    // A missing or non-numeric balance is reported like an unreadable answer.
    fun balance(): Double =
        call("get-balance").num("balance")
            ?: throw NjallaFailure(0, "Njalla gave an answer this app does not understand.")

    private fun JsonObject.num(k: String): Double? = this[k].num()

    fun domains(): List<NjallaDomain> =
        call("list-domains")["domains"].arr().orEmpty().mapNotNull { it.obj() }
            .map { NjallaDomain(it.str("name").orEmpty().lowercase(), it.str("status").orEmpty(),
                it.str("expiry")?.take(10)) }
            .filter { it.name.isNotBlank() }

    fun findDomains(query: String): List<NjallaOffer> =
        call("find-domains", params("query" to query))["domains"].arr().orEmpty()
            .mapNotNull { it.obj() }
            .map { NjallaOffer(it.str("name").orEmpty().lowercase(),
                it.str("status").orEmpty().equals("available", true), it.str("status").orEmpty(),
                it.num("price")) }
            .filter { it.name.isNotBlank() }

    /** The answer is a task id, polled until Njalla reports the task done
     *  or twelve tries have passed. */
    @Throws(NjallaFailure::class)
    fun registerDomain(domain: String, years: Int = 1): String {
        val task = call("register-domain",
            params("domain" to domain.lowercase(), "years" to years)).str("task")
            ?: throw NjallaFailure(0, "Njalla gave no order number.")
        // Twelve tries with a 5 s sleep after each gives up to a minute. With the default no-op
        // sleep the polls run back to back.
        repeat(12) {
            // A failing `check-task` counts as "not done yet" and does not stop the polling.
            runCatching { call("check-task", params("id" to task)).str("status") }.getOrNull()
                ?.let { if (it == "active" || it == "completed" || it == "complete" || it == "done") return task }
            sleep(5_000L)
        }
        // The task id is returned even when the task never reported done.
        return task
    }

    fun records(domain: String): List<NjallaRecord> =
        call("list-records", params("domain" to domain.lowercase()))["records"]
            .arr().orEmpty().mapNotNull { it.obj() }
            .map { NjallaRecord(it.str("id").orEmpty(),
                it.str("name").orEmpty().ifBlank { "@" },
                it.str("type").orEmpty().uppercase(),
                it.str("content").orEmpty(),
                it.int_("ttl") ?: 10_800, it.int_("prio")) }

    private fun recordParams(domain: String, id: String?, name: String, type: String,
                             content: String, ttl: Int, prio: Int?) = buildJsonObject {
        put("domain", domain.lowercase())
        // Only an edit passes an id. An add leaves it out.
        if (id != null) put("id", id)
        put("name", name); put("type", type); put("content", content); put("ttl", ttl)
        prio?.let { put("prio", it) }
    }

    fun addRecord(domain: String, name: String, type: String, content: String,
                  ttl: Int, prio: Int?): String? =
        call("add-record", recordParams(domain, null, name, type, content, ttl, prio)).str("id")

    fun editRecord(domain: String, id: String, name: String, type: String,
                   content: String, ttl: Int, prio: Int?) {
        call("edit-record", recordParams(domain, id, name, type, content, ttl, prio))
    }

    fun removeRecord(domain: String, id: String) {
        call("remove-record", params("domain" to domain.lowercase(), "id" to id))
    }

    private fun serverOf(o: JsonObject) = NjallaServer(
        o.str("id").orEmpty(), o.str("name").orEmpty(), o.str("type").orEmpty(),
        o.str("os"), o.str("status").orEmpty(), o.str("os_state"),
        o["ips"].arr().orEmpty().mapNotNull { it.text() },
        o.str("expiry")?.take(10),
        (o["autorenew"] as? JsonPrimitive)?.booleanOrNull,
    )

    fun servers(): List<NjallaServer> =
        call("list-servers")["servers"].arr().orEmpty().mapNotNull { it.obj() }.map { serverOf(it) }

    /** Njalla's own names for the sizes of VPS it sells, read from the API. */
    fun serverTypes(): List<String> =
        call("list-server-types")["types"].arr().orEmpty().mapNotNull { it.text() }

    fun serverImages(): List<String> =
        call("list-server-images")["images"].arr().orEmpty().mapNotNull { it.text() }

    /** The newest Debian image by the first number in its name, or null
     *  when the list names no Debian at all. */
    fun debianImage(): String? =
        serverImages().filter { it.contains("debian", true) }
            .maxByOrNull { Regex("\\d+").find(it)?.value?.toIntOrNull() ?: 0 }

    /** When [price] is given, the wallet is checked first and the order is
     *  refused if it cannot cover it. */
    @Throws(NjallaFailure::class)
    fun addServer(name: String, type: String, os: String, sshKey: String, months: Int,
                  price: Double?): NjallaServer {
        price?.let {
            val have = balance()
            // A tolerance of 1e-9 keeps float noise from refusing an exact match, so a balance of
            // 4.5 against a price of 4.5 passes.
            if (have + 0.000000001 < it) {
                throw NjallaFailure(0, lowBalanceMessage(have, it), true, CREDIT_URL)
            }
        }
        return try {
            serverOf(call("add-server", params("name" to name, "type" to type, "os" to os,
                "ssh_key" to sshKey, "months" to months)))
        } catch (e: NjallaFailure) {
            // A failed order goes through [lowOr], so an unpaid reply becomes the low-balance
            // message and any other failure is rethrown as it was.
            throw lowOr(e, price)
        }
    }

    fun resetServer(id: String, os: String, sshKey: String, type: String): NjallaServer =
        serverOf(call("reset-server", params("id" to id, "os" to os, "ssh_key" to sshKey, "type" to type)))

    fun restartServer(id: String) { call("restart-server", params("id" to id)) }
    fun stopServer(id: String) { call("stop-server", params("id" to id)) }
    fun startServer(id: String) { call("start-server", params("id" to id)) }

    /**
     * Translates an unpaid Njalla reply into [lowBalanceMessage], and leaves
     * every other failure exactly as it was. The current balance is fetched
     * for the message; when that fails the message goes without figures.
     */
    fun lowOr(e: NjallaFailure, price: Double?): NjallaFailure {
        val m = (e.message ?: "").lowercase()
        // These are substrings of the user-facing message from [call], which includes Njalla's own
        // error text.
        val unpaid = listOf("balance", "funds", "credit", "insufficient", "wallet", "payment")
            .any { it in m }
        // Any other failure is returned as the same instance.
        if (!unpaid) return e
        // If the balance cannot be read, the message goes out without figures.
        val have = runCatching { balance() }.getOrNull()
        return NjallaFailure(e.code, lowBalanceMessage(have, price), true, CREDIT_URL)
    }
}
