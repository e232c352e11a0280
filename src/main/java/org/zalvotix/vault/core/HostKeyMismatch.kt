package org.zalvotix.vault.core

import java.io.IOException

/**
 * Thrown when the server's SSH host key is not the pinned one.
 */
class HostKeyMismatch : IOException(
    "The server's SSH host key is not the one that was pinned, so nothing was connected.",
)
