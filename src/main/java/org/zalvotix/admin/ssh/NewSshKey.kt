package org.zalvotix.admin.ssh

/**
 * A freshly generated ssh keypair.
 */
class NewSshKey(
    /** The private key in PEM form. */
    val privatePem: String,
    /** The public key line. */
    val publicLine: String,
) {
    // Only the public half is printed.
    override fun toString(): String = "NewSshKey(public=$publicLine)"
}
