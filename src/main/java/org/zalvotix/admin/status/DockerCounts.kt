package org.zalvotix.admin.status

/** Docker container counts. */
data class DockerCounts(val running: Int, val unhealthy: Int, val exited: Int)
