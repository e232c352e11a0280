/*
 * Declares six zone phases, ordered from IDLE through DONE and FAILED.
 */
package org.zalvotix.admin.app

enum class ZonePhase { IDLE, ASKING, WAITING, HANDING, DONE, FAILED }
