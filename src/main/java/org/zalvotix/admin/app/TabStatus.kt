/*
 * Four states a tab can report: idle, running, ok, failed.
 */
package org.zalvotix.admin.app

enum class TabStatus { IDLE, RUNNING, OK, FAILED }
