package org.zalvotix.admin.app

/** The company a server's address belongs to: its known id (for logos and links) and its name. */
data class HostCompany(val id: String?, val name: String)
