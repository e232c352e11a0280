/*
 * One labelled step of a grow run, with an id and a state.
 */
package org.zalvotix.admin.app

class GrowStep(val id: String, val label: String, val state: GrowStepState)
