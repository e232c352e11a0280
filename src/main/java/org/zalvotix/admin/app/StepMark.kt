/*
 * Three marks for a step: done, the current one, or still to do.
 */
package org.zalvotix.admin.app

enum class StepMark { DONE, CURRENT, TODO }
