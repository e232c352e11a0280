package org.zalvotix.admin.alphavps

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A window on the AlphaVPS site, shown to the owner and driven by the app. */
interface AlphaVpsView {
    val address: String?
    val loading: Boolean

    /** Posts [js] to the page; [then] gets its result. False when it could not be posted. */
    fun runForResult(js: String, then: (String?) -> Unit): Boolean

    fun load(url: String)

    /** Goes back a page; false when there is none. */
    fun back(): Boolean

    fun reload()

    fun close()

    @Composable
    fun Content(modifier: Modifier, density: Float)
}
