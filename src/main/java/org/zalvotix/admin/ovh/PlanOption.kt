/*
 * Serializable record pairing a plan code, family and name with a monthly amount, encoded through
 * kotlinx.serialization.
 */
package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable

@Serializable data class PlanOption(val code: String, val family: String, val name: String, val monthly: Double)
