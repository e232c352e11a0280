package org.zalvotix.admin.app

import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

// The unlock SSH run: watch the output for the disk unlock prompt.
suspend fun unlockFlowRun(
    controller: Controller,
    call: SshCall,
    secret: CharArray,
    panel: UnlockPanel
) =
    controller.ssh.runSecret(call, secret) { s ->
        if (panel.phase == UnlockPhase.CONNECTING &&
            s.contains("Please unlock disk")
        )
            // Only the first prompt seen while CONNECTING moves the panel on; later output never
            // resets an advanced phase.
            panel.phase = UnlockPhase.CHECKING
    }
