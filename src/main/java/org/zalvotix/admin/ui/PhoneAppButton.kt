package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.PhoneApp

/** The button on one app card. */
@Composable
private fun PhoneAppButton(has: Boolean, controller: Controller, app: PhoneApp) {
    // Opens the app; when it cannot be opened, the member gets sent to the
    // download page.
    val openApp = {
        if (!controller.p.launcher.openApp(app.pkg)) controller.openUrl("https://downloads.example/download", app = false)
    }
    // has sets only the label and icon; "Get it" still opens the app first if the launcher can.
    PillButton(
        label = if (has) "Open" else "Get it",
        icon = if (has) LpIcons.ArrowRight else LpIcons.Download,
        onClick = openApp,
        modifier = Modifier,
        style = PillStyle.FILLED,
        showIcon = true)
}
