/*
 * States a grow step can be in: waiting, working, done or failed.
 */
package org.zalvotix.admin.app

enum class GrowStepState { WAIT, WORKING, DONE, FAILED }
