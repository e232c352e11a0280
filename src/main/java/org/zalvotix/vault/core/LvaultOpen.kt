package org.zalvotix.vault.core

/** The result of open(text, password) */
sealed class LvaultOpen {
    /**
     * The contents that were read.
     * oldFormat means the file is in one of the older formats.
     */
    class Ok(val contents: LvaultContents, val oldFormat: Boolean = false) : LvaultOpen()

    /** The password did not open the file */
    object WrongPassword : LvaultOpen()

    /** The file is not a readable copy */
    object Damaged : LvaultOpen()
}
