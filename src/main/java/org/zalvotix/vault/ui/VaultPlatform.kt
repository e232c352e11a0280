package org.zalvotix.vault.ui

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

/**
 * Only dataDir, saveText, openText and copy must be provided. Every other member has a default,
 * either null, false, a no-op, or a fallback to saveText, so a minimal platform still compiles and
 * saving still works.
 */
interface VaultPlatform {
    /** The state dir. */
    val dataDir: File
    val autofill: AutofillSwitch? get() = null   // null where the platform has no autofill switch
    /** Saves text to a file; the callback tells whether it worked. */
    fun saveText(name: String, text: String, then: (Boolean) -> Unit)
    /** "Open file": passes the text on, or null on cancel. */
    fun openText(then: (String?) -> Unit)
    /** Write raw bytes. False if this platform can't. */
    fun saveBytes(name: String, bytes: ByteArray, then: (Boolean) -> Unit) { then(false) }

    /** Decodes image bytes; null where this platform can't. */
    fun decodeImage(bytes: ByteArray): ImageBitmap? = null

    /** Shares text through the platform; by default it is saved instead. */
    fun shareText(name: String, text: String, then: (Boolean) -> Unit) { saveText(name, text, then) }

    /** Hands an HTML document to the platform's print path; by default it is saved instead. */
    fun printHtml(name: String, html: String, then: (Boolean) -> Unit) { saveText(name, html, then) }
    /** AutoType settings, or null where the platform has none. */
    val autoType: AutoTypeSettings? get() = null

    /** Brings the app forward, optionally with a [Nudge]; a no-op by default. */
    fun bringForward(nudge: Nudge? = null) {}

    /** Browser door settings, or null where the platform has none. */
    val browserDoor: BrowserDoorSettings? get() = null

    /**
     * No default, so each platform must supply its own copy.
     */
    fun copy(text: String)

    /** The operating system name. */
    val osName: String get() = "linux"

    /** Default auto-lock time in minutes. */
    val defaultAutoLockMinutes: Int get() = 60

    /** Whether the PIN is asked again after a restart unless set otherwise. */
    val pinAskAfterRestartByDefault: Boolean get() = true

    /** Returns to the previous screen; a no-op by default. */
    fun goBack() {}

    /** Whether the platform keeps data fresh while no screen is shown. */
    val keepsFreshOffScreen: Boolean get() = false

    /** Device-specific wrapping of [text]; unchanged by default. */
    fun wrapForDevice(text: String): String = text

    /** Undoes [wrapForDevice]; unchanged by default. */
    fun unwrapForDevice(text: String): String = text
}
