package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Net

/** Demo [Net]: nothing answers on any port. */
object DemoNet : Net {
    /**
     * Every probe fails at once, without waiting out timeoutMs.
     */
    override fun tcpOpen(host: String, port: Int, timeoutMs: Int): Boolean = false
}
