package org.zalvotix.admin.platform

// A permission as the user sees it: what it is, why it is wanted, and whether
// it is granted.
class Permission(
    val id: String,
    val title: String,
    val why: String,
    val granted: Boolean,
    // What happens while this is off.
    val without: String = "",
    val optional: Boolean = false,
    val note: String = "",
    // The button to press when the permission is off.
    val button: String = "Allow",
)
