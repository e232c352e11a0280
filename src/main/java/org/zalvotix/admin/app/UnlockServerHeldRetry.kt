package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

// Runs unlockServerFor's check for this server again.
fun unlockServerHeldRetry(controller: Controller, s: Server): Boolean = Controller.unlockServerForHave(controller, s)
