/*
 * Immutable holder that pairs a server with an integer percentage and a mount string.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.model.Server

class SpaceUse(val server: Server, val pct: Int, val mount: String)
