package org.zalvotix.vault.core

/** What a copy holds */
class LvaultContents(
    val kind: LvaultKind,
    /** When this was made */
    val made: String,
    /** The Keyring, when the file has it */
    val keyring: ConnectorData?,
    /** The saved servers, when the file has any */
    val servers: List<SavedServer>
)
