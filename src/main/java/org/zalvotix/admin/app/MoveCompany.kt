package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.Plan

/** A hosting company and its plans for the plan picker, priced in [currency]. */
class MoveCompany(
    val id: String,
    val name: String,
    val plans: List<Plan>,
    val currency: String,
    val listPrice: Boolean,
    val error: String? = null,
)
