package org.zalvotix.admin.alphavps

/** Opens AlphaVPS windows where the device can. */
interface AlphaVpsWindows {
    val available: Boolean

    fun open(url: String): AlphaVpsView?
}

/** Where no window can be opened. */
object NoAlphaVpsWindows : AlphaVpsWindows {
    override val available = false
    override fun open(url: String): AlphaVpsView? = null
}
