package org.zalvotix.admin.app

/** Whether the server is public, behind a router, or not known. */
enum class Exposure { PUBLIC, BEHIND_ROUTER, UNKNOWN }
