/*
 * A private one-line wrapper that suspends while the invite flow makes its invite.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.InviteFlow

private suspend fun makeInviteFlow(flow: InviteFlow) {
    flow.make()
}
