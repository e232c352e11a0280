package org.zalvotix.admin.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A running native terminal. */
interface TerminalSession {
    /** Draws the session. */
    @Composable fun Content(modifier: Modifier, height: Float)

    /** Types [text] into the session as a line. Does nothing by default. */
    fun typeLine(text: CharArray) {}

    /** Runs script in the session; false when it cannot. */
    fun run(js: String): Boolean = false

    // — the browser surface —
    /** Whether the view is loading, whether it failed, and what it shows. */
    val loading: Boolean get() = false
    /**
     * With no browser, the view never fails and shows no address.
     */
    val failed: Boolean get() = false
    val address: String? get() = null
    fun reload() {}
    /**
     * False means there was nothing to go back to.
     */
    fun back(): Boolean = false
    /** Steer the browser to a panel route. */
    fun go(path: String): Boolean = false
    /** Runs script and hands its result to [then]; false when it cannot. */
    fun runForResult(js: String, then: (String) -> Unit): Boolean = false
    /** Sends raw [bytes]. The default blanks them, so the caller's buffer does not keep them. */
    fun typeRaw(bytes: ByteArray) { bytes.fill(0) }
    /**
     * The only member with no default: every session must say how it closes.
     */
    fun close()
}
