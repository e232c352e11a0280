package org.zalvotix.admin.health

/** A person who can pair devices with this server. */
data class BsPerson(
    val id: String,
    val name: String,
    /** The person's role; "owner" for the owner. */
    val role: String,
    /** How many devices are paired under this person. */
    val deviceCount: Int,
) {
    /** True for the server's owner. */
    val isOwner: Boolean get() = role == "owner" || id == "owner"
}
