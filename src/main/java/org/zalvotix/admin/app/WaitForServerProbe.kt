package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

// Probe how the server can be reached.
suspend fun waitForServerProbe(controller: Controller, s: Server): Reach = controller.probe(s)
