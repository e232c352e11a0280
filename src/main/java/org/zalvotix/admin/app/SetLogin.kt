/*
 * Updates a stored server's SSH user and port by id, saves, then retries that server; an unknown
 * id changes nothing.
 */
package org.zalvotix.admin.app

private suspend fun Controller.setLogin(
    user: String,
    port: Int,
    id: String
) {
        val i = servers.indexOfFirst { it.id == id }
        if (i < 0) return
        servers[i] = servers[i].copy(sshUser = user, sshPort = port)
        save()
        tryAgain(servers[i])
    }
