package org.zalvotix.admin.app

/** A host server and the verdicts for the apps on it. */
class CanHost(
    val server: HostServer,
    val apps: List<AppVerdict>,
)
