package org.zalvotix.vault.core

/**
 * A machine's two public keys, together with its id, its name and the folder
 * it is filed under.
 */
class PinnedMachine(
    val id: String,
    val name: String,
    val signPub: ByteArray,
    val boxPub: ByteArray,
    val folderId: String,
) {
    /**
     * This is rebuilt on every read, so the fingerprint always follows the current key arrays.
     */
    val public: MachinePublic get() = MachinePublic(signPub, boxPub)
    val fingerprint: String get() = public.fingerprint

    /** True when id, name, folder and both keys all match. */
    fun sameAs(o: PinnedMachine) =
        id == o.id && name == o.name && folderId == o.folderId &&
            signPub.contentEquals(o.signPub) && boxPub.contentEquals(o.boxPub)

    /**
     * Only the name is printed, and neither key appears.
     */
    override fun toString() = "PinnedMachine($name)"
}
