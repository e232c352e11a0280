/*
 * Hands the given server to keyRec.onConnect and does nothing else.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

private suspend fun Controller.selectConnect(sv: Server) {
        keyRec.onConnect(sv)
    }
