package org.zalvotix.vault.core

/**
 * Constants for the sealed password code, and its canonical form.
 */
object OnePass {
    /** Tag of the sealed password code. */
    const val TAG = "lvpass"

    /** Minimum passphrase length. */
    const val MIN_PASSWORD = 12

    /** Maximum passphrase length. */
    const val MAX_PASSWORD = 128

    /** Name of the sealed file. */
    const val FILE = "password.seal"

    /** The canonical code ([Recovery.format] normal form) of the text, or
     *  null when [Recovery.parse] does not accept it. */
    fun code(text: String): String? = Recovery.parse(text)?.let(Recovery::format)
}
