package org.zalvotix.admin.platform

/** What ran over SSH: exit code, captured stdout and stderr, and whether the timeout killed it. */
class RunResult(val exit: Int, val out: String, val err: String, val timedOut: Boolean = false)
