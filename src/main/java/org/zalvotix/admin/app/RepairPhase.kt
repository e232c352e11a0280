/*
 * Lists repair phases: idle, running, then done or failed.
 */
package org.zalvotix.admin.app

enum class RepairPhase { IDLE, RUNNING, DONE, FAILED }
