package org.zalvotix.admin.health

/** A domain certificate and the days it has left. */
class HealthCert(
    val domain: String,
    val source: String,
    val daysLeft: Int,
)
