/*
 * A private one-line wrapper that suspends until the invite flow cancels.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.InviteFlow

private suspend fun cancelInviteFlow(flow: InviteFlow) {
    flow.cancel()
}
