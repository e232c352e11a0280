package org.zalvotix.admin.ui

// The traffic-light state of an edge circle.
enum class CircleState { GREEN, ORANGE, AMBER, RED, NONE }
