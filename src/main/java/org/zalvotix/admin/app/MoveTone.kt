package org.zalvotix.admin.app

// The traffic-light tone of a move status.
enum class MoveTone { GREEN, AMBER, RED, GREY }
