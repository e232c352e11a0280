/*
 * Holds the app tiles together with the dashboard links.
 */
package org.zalvotix.admin.oneapp

class AppList(val tiles: List<AppTile>, val dashboards: List<DashboardLink>)
