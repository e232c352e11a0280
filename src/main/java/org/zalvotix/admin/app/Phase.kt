/*
 * Run phases: idle, running, waiting on input, then done or failed.
 */
package org.zalvotix.admin.app

enum class Phase { IDLE, RUNNING, NEEDS_INPUT, DONE, FAILED }
