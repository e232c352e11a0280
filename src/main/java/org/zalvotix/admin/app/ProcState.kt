package org.zalvotix.admin.app

/** The state of an operation, with the words shown for it. */
enum class ProcState(val words: String) {
    DONE("Done"),
    RUNNING("Running"),
    WAITING("Waiting"),
    BY_HAND("By hand"),
    NEEDS_YOU("Needs you"),
    FAILED("Failed");
}
