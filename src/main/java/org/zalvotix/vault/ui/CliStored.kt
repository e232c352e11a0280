package org.zalvotix.vault.ui

/**
 * What a finished save reports back.
 */
class CliStored(
    /** Where it was saved. */
    val where: String,
    /** Not on the server yet. */
    val waiting: Boolean,
    /** The folder it was put in, or null when none was asked for. */
    val folder: String? = null,
    /** Whether that folder was just made. */
    val folderMade: Boolean = false,
    /** A folder was asked for but could not be made, so it was saved in no folder. */
    val folderMissed: Boolean = false,
)
