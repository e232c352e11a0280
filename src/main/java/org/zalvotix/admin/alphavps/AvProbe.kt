package org.zalvotix.admin.alphavps

/** What the window shows: the kind of page ("client", "login", "challenge" or "other") and its address. */
data class AvProbe(val page: String, val url: String)
