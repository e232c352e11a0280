package org.zalvotix.admin.provider

/**
 * A helper server: its id and address, and the disk it works with.
 */
class Helper(val id: String, val ip: String, val diskId: String, val diskAddress: String)
