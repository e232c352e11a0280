package org.zalvotix.admin.oneapp

// A web panel session: its token, the host it is for, its lifetime and an optional gate URL.
class PanelSession(val token: String, val host: String, val expiresIn: Long, val gateUrl: String? = null)
