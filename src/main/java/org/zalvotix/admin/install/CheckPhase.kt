/*
 * Three states of a check: done, still checking, or couldn't check.
 */
package org.zalvotix.admin.install

enum class CheckPhase { DONE, CHECKING, COULDNT }
