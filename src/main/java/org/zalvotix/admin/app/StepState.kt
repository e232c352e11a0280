/*
 * Three states a step can hold: done, still open, or skipped.
 */
package org.zalvotix.admin.app

enum class StepState { DONE, OPEN, SKIPPED }
