package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

/**
 * "Allow this device" button; nothing is shown while the model is busy.
 */
internal class AllowDeviceButton(
    private val model: VaultModel,
    private val view: ServerView,
) {
    @Composable
    operator fun invoke(mod: Modifier) {
        // Returning early emits nothing, so the button disappears rather than greying out, and a
        // busy model gets no second request.
        if (model.busy) return
        PillButton("Allow this device", LpIcons.Check, { model.allowThisDevice(view) }, mod, PillStyle.POSITIVE, fill = true)
    }
}
