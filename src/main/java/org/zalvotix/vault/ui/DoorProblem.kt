/*
 * Names one of three cases: no problem, or one of two kinds of problem.
 */
package org.zalvotix.vault.ui

enum class DoorProblem { NONE, BROKEN_PACKAGE, TURN_ON }
