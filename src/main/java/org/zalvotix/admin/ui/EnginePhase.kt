/*
 * Defines five fixed phases that callers can switch on; declaration order sets their ordinals.
 */
package org.zalvotix.admin.ui

internal enum class EnginePhase { CHECKING, READY, RUNNING, FINISHED, ERROR }
