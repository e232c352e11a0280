/*
 * Progress mark for a row: waiting, working, done, needing action, or failed.
 */
package org.zalvotix.admin.app

enum class FirstMark { WAITING, WORKING, DONE, ACTION, FAILED }
