package org.zalvotix.admin.provider

/** A host failed, in a way that means something: code + message. */
open class HostFailure(val code: Int, message: String, val link: String? = null) : Exception(message)
