package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Identical to managedKeyReadySecond; both answer with managedKeyReadyFlag for this server.
 */
suspend fun Controller.managedKeyReadyFirst(s: Server): Boolean = managedKeyReadyFlag(s)

/** Whether the managed key for [s] is loaded and its public key file is on this device. */
internal fun Controller.managedKeyReadyFlag(s: Server): Boolean = keys.load(s) && p.local.exists(keys.pubPath(s))
