package org.zalvotix.admin.app

import org.zalvotix.admin.model.MovePick

// Where an app is being moved to: a server already in the list, a new
// pick, or a rented machine.
sealed class MoveTarget {
    class Existing(val serverId: String) : MoveTarget()
    class New(val pick: MovePick) : MoveTarget()
    /**
     * A rented machine is named by both a host id and a remote id.
     */
    class Rented(val hostId: String, val remoteId: String) : MoveTarget()
}
