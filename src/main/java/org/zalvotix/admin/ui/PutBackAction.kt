/*
 * A suspendable action that passes one key history entry to the hub's putBack and returns its
 * optional string.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.KeyHistory

internal class PutBackAction(
    private val hub: UsersHub,
    private val k: KeyHistory,
) : suspend () -> String? {
    override suspend fun invoke(): String? =
        hub.putBack(k)
}
