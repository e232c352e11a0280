/*
 * Declares a plain enum of four phase values that carry no data or behaviour.
 */
package org.zalvotix.admin.app

enum class GrowPhase { CHECKING, READY, OLD, FAILED }
