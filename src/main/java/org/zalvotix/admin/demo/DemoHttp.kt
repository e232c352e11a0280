/*
 * Answers every GET, POST and generic request with status 404 and an empty body, whatever the URL,
 * headers, body, timeout or insecure flag, so no call leaves the process.
 */
package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

/**
 * Demo [Http]: a 404, everywhere.
 */
object DemoHttp : Http {
    override fun get(url: String, insecure: Boolean, timeoutMs: Int) = HttpResult(404, "")
    override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int) =
        HttpResult(404, "")
    override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int) =
        HttpResult(404, "")
}
