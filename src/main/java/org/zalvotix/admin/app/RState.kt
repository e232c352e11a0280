package org.zalvotix.admin.app

/**
 * Whether the rescue is available.
 */
enum class RState { AVAILABLE, UNAVAILABLE, INFO }
