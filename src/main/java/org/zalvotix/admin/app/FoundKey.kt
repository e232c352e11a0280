package org.zalvotix.admin.app

import org.zalvotix.admin.bank.PubKey

/** A public key file, with the private key file that goes with it, if known. */
class FoundKey(
    val path: String,
    val pub: PubKey,
    val privatePath: String?,
    val passphrase: Boolean?,
) {
    /**
     * File name of the public key: the part after the last '/', or the whole path if it has none.
     */
    val file: String get() = path.substringAfterLast('/')

    // File name of the private key (or of the public one if there is none), without ".pub".
    val name: String
        get() = (privatePath ?: path).substringAfterLast('/').removeSuffix(".pub")
}
