/*
 * Holds one dashboard's id, name, URL and icon string.
 */
package org.zalvotix.admin.oneapp

class DashboardLink(
    val id: String,
    val name: String,
    val url: String,
    val icon: String,
)
