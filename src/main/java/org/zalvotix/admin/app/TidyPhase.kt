/*
 * Each TidyView carries exactly one of these phases as its stage.
 */
package org.zalvotix.admin.app

enum class TidyPhase {
    CHECKING,
    READY,
    OLD,
    FAILED,
}
