/*
 * Runs the installer's pair step with a join link and password, then records the outcome in a
 * shared UI state map.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.PairStep
import org.zalvotix.admin.install.StepChoice

internal suspend fun joinJob(ins: Installer, link: String, pw: String,
                            d: SnapshotStateMap<String, String>, c: Controller) {
    // The finally block removes "joinBusy" on every outcome, including when act throws.
    try {
        // Ok drops the stored password and adopts the controller's selected server before going to
        // "joined"; Failed leaves its message under "joinError".
        when (val r = (PairStep as InstallStep).act(ins.ctx(),
            StepChoice("join", "Join", values = mapOf("link" to link, "password" to pw)))) {
            is ActResult.Ok -> { d.remove("joinPw"); ins.serverId = c.selected; ins.go("joined") }
            is ActResult.NeedsKeeper -> ins.needKeeper("join")
            is ActResult.Failed -> d["joinError"] = r.message
        }
    } finally { d.remove("joinBusy") }
}
