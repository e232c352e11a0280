/*
 * Pairs a dashboard with its server; key is built from both ids.
 */
package org.zalvotix.admin.oneapp

class DashboardAt(
    val server: org.zalvotix.admin.model.Server,
    val dash: DashboardLink,
) {
    val key: String get() = Dashboards.key(server.id, dash.id)
}
