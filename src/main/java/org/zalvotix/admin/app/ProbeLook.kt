package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

// The reach look that probeBounded waits on.
private fun Controller.ProbeLook(server: Server): Reach = probe(server)
