// What the hosting companies' stand-ins share (see Companies.kt): matching a request's path, reading
// a JSON body, answering JSON, bearer tokens and the ids and addresses they hand out.
package stubs.companies

import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object Hosting {
    /** A request's method and path, matched against patterns in which `*` stands for one path segment. */
    class Route(private val method: String, path: String) {
        private val parts = path.substringBefore('?').trimEnd('/').split('/')
        /** What the stars of the last matching pattern stood for. */
        var args: List<String> = emptyList()
            private set

        fun on(m: String, pattern: String): Boolean {
            val want = pattern.trimEnd('/').split('/')
            if (m != method || want.size != parts.size) return false
            if (want.indices.any { want[it] != "*" && want[it] != parts[it] }) return false
            args = want.indices.filter { want[it] == "*" }.map { parts[it] }
            return true
        }

        operator fun get(i: Int): String = args[i]
    }

    private val random = SecureRandom()
    private val serial = AtomicInteger(100)

    /** A fresh secret of [n] letters and digits. */
    fun secret(n: Int = 40): String {
        val abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..n).map { abc[random.nextInt(abc.length)] }.joinToString("")
    }

    /** A number no other thing on the stand-in has. */
    fun next(): Int = serial.incrementAndGet()

    /** An address for a new machine, on this machine's loopback network so nothing outside is ever asked. */
    fun address(): String = next().let { "127.0.${it / 250 % 250 + 1}.${it % 250 + 1}" }

    /** The value as JSON: maps, lists, strings, numbers, booleans and null. */
    fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
        is Iterable<*> -> JsonArray(v.map { json(it) })
        else -> JsonPrimitive(v.toString())
    }

    fun obj(vararg kv: Pair<String, Any?>): JsonObject = JsonObject(kv.associate { it.first to json(it.second) })
}

/** Answers [v] as JSON. */
fun Call.answer(code: Int, v: Any?) = reply(code, Hosting.json(v).toString())

/** The request's body as a JSON object; an empty object when it is none. */
fun Call.jsonBody(): JsonObject = runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrDefault(JsonObject(emptyMap()))

/** The bearer token the request carries, if any. */
fun Call.bearerToken(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

/** A text field of the object; null when absent or not a plain value. */
fun JsonObject.textOf(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

/** A number field of the object, whether sent as a number or as text. */
fun JsonObject.numberOf(k: String): Double? = (this[k] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()

/** A list field of the object, its plain values as text. */
fun JsonObject.textsOf(k: String): List<String> = (this[k] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.jsonPrimitive?.contentOrNull }
