package org.zalvotix.admin.app

/** The install a device was added to. */
class AcceptInstall(val name: String, val version: String, val fingerprint: String)
