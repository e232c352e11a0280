/*
 * Overall phase: still working, ready, or stuck.
 */
package org.zalvotix.admin.app

enum class FirstPhase { WORKING, READY, STUCK }
