package org.zalvotix.admin.app

/** How a line looks. */
enum class RLineState { WAITING, DOING, DONE, FAILED, SKIPPED }
