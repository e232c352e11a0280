package org.zalvotix.vault.ui

/**
 * [ProgramProof] fails its check on a null stamp or digest. It reuses a digest only when a later
 * stamp equals the recorded one.
 */
interface ProgramFiles {
    /** The signed manifest, and whether its signature holds — [SignedSums] says which. */
    fun signedSums(): SignedSums

    /** The package database's md5sums, when there is one at all. */
    fun dpkgMd5Sums(): String?

    /** A file's stamp, or null if it is not there. */
    fun stamp(relPath: String): FileStamp?

    /** Reads the file and digests it with [algo]. */
    fun digest(relPath: String, algo: String): String?
}
