/*
 * The three probe outcomes that WayProbe.classify returns and WayProbe.line reads.
 */
package org.zalvotix.admin.app

enum class WayState { UP, ANSWERS, DOWN }
