package org.zalvotix.admin.app

/** A provider's connection state and the plain-language message that goes with it. */
class ProviderState(val conn: ConnState, val message: String = "")
