package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.health.BsDoc

/**
 * The Safety card's backup-server update mark: a cyan "Update coming" tag
 * when an update is available, else a StateMark.
 */
internal class BsSafetyCardUpdateMark(private val doc: BsDoc) {
    @Composable
    fun Content() {
        // An available update replaces the state mark, so the two never show together.
        if (doc.updateAvailable) {
            Tag("Update coming", Lp.cyan)
        } else {
            StateMark(true, 22)
        }
    }
}
