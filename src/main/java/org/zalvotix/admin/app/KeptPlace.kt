package org.zalvotix.admin.app

/** A spot your copies are kept, and how to get into it. */
class KeptPlace(val index: Int, val name: String, val type: String, val host: String)
