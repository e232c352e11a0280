package org.zalvotix.admin.safety

/** What a risk rule needs to know about one server. */
class ServerFact(
    val id: String,
    val name: String,
    val company: String,
    val isBackup: Boolean = false,
    val runsMail: Boolean = false,
)
