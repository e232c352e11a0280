/*
 * Pairs an Edit with its CheckState and a found string; ok is true only for CheckState.OK.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.Edit

class SelfRow(val edit: Edit, val state: CheckState, val found: String) {
    val ok get() = state == CheckState.OK
}
