package org.zalvotix.vault.ui

/**
 * What was seen of one file the last time it was looked at: its size, its
 * modification time in milliseconds, and its inode.
 */
data class FileStamp(
    val size: Long,
    val mtimeMs: Long,
    val inode: Long,
)
