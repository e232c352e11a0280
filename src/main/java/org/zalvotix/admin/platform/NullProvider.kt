package org.zalvotix.admin.platform

/** A provider that always gives nothing. */
internal object NullProvider : () -> Nothing? { override fun invoke(): Nothing? = null }
