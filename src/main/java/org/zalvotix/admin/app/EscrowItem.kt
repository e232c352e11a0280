package org.zalvotix.admin.app

/** An escrowable [secret] with its [id] and extra [fields]. */
class EscrowItem(
    val id: String,
    val secret: String,
    val fields: Map<String, String>,
)
