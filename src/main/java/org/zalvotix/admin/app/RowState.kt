package org.zalvotix.admin.app

/** Where one row has got to. */
enum class RowState {
    WAITING, WORKING, DONE, FAILED,

    SKIPPED,
}
