package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * A server whose range clashes with another one: its own range and the other.
 */
class RangeClash(val server: Server, val mine: String, val other: String)
