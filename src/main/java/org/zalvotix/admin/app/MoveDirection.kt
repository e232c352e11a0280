package org.zalvotix.admin.app

/**
 * One migration direction as the wizard needs it: the owning app, the tool to move,
 * and display labels.
 */
class MoveDirection(
    val appId: String,
    val toolId: String,
    val fromName: String,
    val toName: String,
    val toApp: String,
)
