package org.zalvotix.admin.app

import org.zalvotix.admin.bank.PubKey

/**
 * An SSH key found in a PC scan.
 * @property [passphrase] true when the private key is passphrase-protected,
 *   false for an unprotected one, null when unknown.
 * @property [privateText] the private key text when it was read, null otherwise.
 */
class PcKey(
    val path: String,
    val pub: PubKey,
    val passphrase: Boolean?,
    val privateText: String?,
)
