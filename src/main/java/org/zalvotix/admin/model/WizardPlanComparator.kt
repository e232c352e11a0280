package org.zalvotix.admin.model

import org.zalvotix.admin.ovh.Plan

// Orders plans by monthly price, lowest first.
class WizardPlanComparator : Comparator<Plan> {
    /**
     * compareValues puts a null monthly before every price; equal prices compare as equal.
     */
    override fun compare(a: Plan, b: Plan) = compareValues(a.monthly, b.monthly)
}
