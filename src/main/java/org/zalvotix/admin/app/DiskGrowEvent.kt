package org.zalvotix.admin.app

// One JSON-progress event from the grow run.
class DiskGrowEvent(val step: String, val status: String, val message: String)
