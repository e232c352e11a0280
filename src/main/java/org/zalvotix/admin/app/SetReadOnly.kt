/*
 * Closes the SSH connection of the server at index i, passing the inverse of on.
 */
package org.zalvotix.admin.app

private suspend fun Controller.setReadOnly(
        i: Int,
        on: Boolean
    ) {
        // i must be a valid index into servers, or this throws.
        ssh.closeConnection(servers[i], !on)
    }
