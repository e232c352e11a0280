package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Identical to managedKeyReadySecond; both answer with managedKeyReadyFlag for this server.
 */
suspend fun Controller.managedKeyReadyFirst(s: Server): Boolean = managedKeyReadyFlag(s)
