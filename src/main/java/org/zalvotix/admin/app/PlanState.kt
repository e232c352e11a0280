/*
 * Where a plan step stands: finished, in progress, or still to do.
 */
package org.zalvotix.admin.app

enum class PlanState { DONE, ACTIVE, TODO }
