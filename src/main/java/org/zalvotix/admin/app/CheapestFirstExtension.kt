package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.Plan

/** Plans ordered by monthly price, cheapest first. */
internal fun Iterable<Plan>.cheapestFirst(): List<Plan> = sortedBy { it.monthly }
