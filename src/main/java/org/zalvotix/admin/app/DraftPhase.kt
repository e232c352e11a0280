/*
 * Defines four fixed draft states, declared in the order EDITING, CHECKING, OK, FAILED.
 */
package org.zalvotix.admin.app

enum class DraftPhase {
    EDITING,
    CHECKING,
    OK,
    FAILED,
}
