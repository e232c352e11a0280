package org.zalvotix.admin.services

import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

/** The platform's Http seam, answered from the test: each request takes the answer its path names, and is kept. */
class FedHttp(private val answer: (method: String, url: String) -> HttpResult) : Http {
    class Asked(val method: String, val url: String, val headers: Map<String, String>, val body: String)
    val asked = ArrayList<Asked>()

    override fun get(url: String, insecure: Boolean, timeoutMs: Int) = request("GET", url, emptyMap(), "")
    override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int) = request("POST", url, headers, body)
    override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int): HttpResult {
        asked += Asked(method, url, headers, body)
        return answer(method, url)
    }
}
