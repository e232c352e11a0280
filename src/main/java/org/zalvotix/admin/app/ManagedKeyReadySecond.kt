/*
 * Reuses managedKeyReadyFlag: the key loads and its public key file exists locally.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun Controller.managedKeyReadySecond(s: Server): Boolean = managedKeyReadyFlag(s)
