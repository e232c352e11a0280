/*
 * One plan step with its id, title, state and optional note.
 */
package org.zalvotix.admin.app

class PlanStep(val id: String, val title: String, val state: PlanState, val note: String = "")
