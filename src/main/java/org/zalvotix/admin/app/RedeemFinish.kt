package org.zalvotix.admin.app

/** Shows the outcome of a redeem on the pairing state. */
internal suspend fun PairHub.finishPairing(r: AccessHub.Redeemed) {
        // A null error means success; only then is the server id kept.
        if (r.error == null) {
            pairedId = r.serverId
            message = "Connected. It shows up as a Basic server."
            phase = PairPhase.DONE
        } else {
            message = r.error
            phase = PairPhase.FAILED
        }
    }
