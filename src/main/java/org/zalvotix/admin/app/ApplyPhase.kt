/*
 * Enumerates the four states of an apply run: idle, working, done or failed.
 */
package org.zalvotix.admin.app

enum class ApplyPhase { IDLE, WORKING, DONE, FAILED }
