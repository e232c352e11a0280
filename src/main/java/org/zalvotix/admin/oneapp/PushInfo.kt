package org.zalvotix.admin.oneapp

// Where admin notices are pushed (ntfy topic) and the server's addresses.
class PushInfo(val ntfy: String?, val addresses: List<String>)
