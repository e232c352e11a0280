/*
 * Lists the four states a run step can be in; RunStep starts at PENDING.
 */
package org.zalvotix.admin.app

enum class RunState { PENDING, NOW, DONE, FAILED }
