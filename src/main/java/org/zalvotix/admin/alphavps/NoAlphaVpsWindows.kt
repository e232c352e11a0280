package org.zalvotix.admin.alphavps

/** Platforms with no embedded AlphaVPS windows: none is available and none opens. */
object NoAlphaVpsWindows : AlphaVpsWindows {
    override val available = false
    override fun open(url: String): AlphaVpsView? = null
}
