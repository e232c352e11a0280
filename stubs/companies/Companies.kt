// Stand-in for the hosting companies', DNS companies' and registrars' HTTP APIs, which this host can't
// reach (see README, "Stand-ins"). One small HTTP server on 127.0.0.1; each company answers under
// /<its id>/ followed by its own API's paths, from state kept in memory.
//   mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.companies.CompaniesKt -Dexec.args=18080
package stubs.companies

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import stubs.http.loopbackServer

/** One company's API, mounted under /[id]/ on the stand-in. */
interface Company {
    val id: String
    fun handle(call: Call)
    /** An account made for a person who starts the stand-in by hand: what to paste into the app; blank for none. */
    fun starter(): String = ""
}

/** One request to a company: [path] is what follows the company's prefix, with a leading '/'. */
class Call(private val ex: HttpExchange, val path: String) {
    val method: String = ex.requestMethod
    val body: String = ex.requestBody.readBytes().decodeToString()
    val query: Map<String, String> = form(ex.requestURI.rawQuery)
    /** The full path and query as the client sent them, for signatures that cover the URL. */
    val rawUri: String = ex.requestURI.toString()
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    var answered = false
        private set

    fun reply(code: Int, body: String = "", type: String = "application/json") {
        val bytes = body.encodeToByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        answered = true
    }

    companion object {
        /** Decodes `a=1&b=2` (a query or a form body). */
        fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }
}

/** The stand-in's server: every company in [companies] on 127.0.0.1:[port]. */
class Companies(port: Int, val companies: List<Company> = all()) : AutoCloseable {
    private val server = loopbackServer(port) { ex ->
        val path = ex.requestURI.rawPath
        val id = path.removePrefix("/").substringBefore('/')
        val company = companies.firstOrNull { it.id == id }
        val call = Call(ex, "/" + path.removePrefix("/$id").removePrefix("/"))
        if (company == null) call.reply(404, """{"error":"no such company: $id"}""") else company.handle(call)
        if (!call.answered) call.reply(404, """{"error":"not found"}""")
    }
    val port: Int get() = server.address.port

    override fun close() = server.stop(0)

    companion object {
        /** Every company the stand-in serves. */
        fun all(): List<Company> {
            val hetzner = HetznerCloud()
            val registry = Registry()
            return listOf(
                hetzner, HetznerStorage(hetzner), UpCloud(), Contabo(), OvhHosting(OvhDomains(registry)), DigitalOcean(), Backblaze(),
                Desec(), HetznerDns(), Porkbun(registry), Njalla(registry), Namecheap(registry), Rdap(registry),
            )
        }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 18080
    val s = Companies(port)
    println("companies' stand-in on http://127.0.0.1:${s.port}/<id>/: " + s.companies.joinToString(" ") { it.id })
    s.companies.forEach { c -> c.starter().takeIf { it.isNotBlank() }?.let { println("${c.id}: $it") } }
}
