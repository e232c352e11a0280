package org.zalvotix.admin.platform

/** Platforms where a job needs nothing to stay alive: a hold shows nothing and holds nothing. */
object NoKeepAlive : KeepAlive {
    override fun hold(title: String, text: String): KeepAlive.Hold = object : KeepAlive.Hold {
        override fun update(text: String) {}
        override fun close() {}
    }
}
