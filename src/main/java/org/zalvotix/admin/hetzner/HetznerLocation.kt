/*
 * Location data; HetznerCatalogue.placeOf matches name to a place code, then reads city and
 * country.
 */
package org.zalvotix.admin.hetzner

data class HetznerLocation(
    val name: String,
    val city: String,
    val country: String,
    val description: String,
)
