package org.zalvotix.admin.app

/**
 * What a look at a server found from this device: whether it [answered] (null when there was
 * no address to try), whether the [internet] is reachable at all, and when the look was [at].
 */
class BackInFacts(val answered: Boolean?, val internet: Boolean, val at: Long = 0L)
