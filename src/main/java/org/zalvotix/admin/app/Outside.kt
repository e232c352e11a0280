/*
 * Bundles a HostLook with a required line and an optional second string.
 */
package org.zalvotix.admin.app

/**
 * Omitting other leaves it null.
 */
class Outside(val look: HostLook, val line: String, val other: String? = null)
