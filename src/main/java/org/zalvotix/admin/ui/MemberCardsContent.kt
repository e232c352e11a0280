package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.oneapp.SharedInfo

/**
 * One member's server card: the shared folders, and the button to open or
 * get LibreSync.
 */
@Composable
private fun ColumnScope.MemberCardsContent(
    sharedInfo: SharedInfo?,
    ready: Boolean,
    phone: Boolean,
    paired: Paired,
    controller: Controller,
) {
    // A null sharedInfo shows the loading card; the LibreSync buttons below still follow only
    // ready.
    if (sharedInfo == null) {
        CardLoading()
    } else if (ready) {
        // An empty folders list draws no rows and no note.
        sharedInfo.folders.forEach { folder ->
            PageRow(
                icon = MemberWords.folderIcon(folder.kind),
                title = folder.name,
                detail = MemberWords.folderLine(folder),
                tone = if (folder.on) TileTone.GREEN else TileTone.BLUE,
                tags = if (folder.on) listOf("On" to Lp.Green)
                else listOf("Off" to Lp.Muted))
        }
    } else {
        // The !! throws if MemberWords gives no note for this state, so every state that reaches
        // here needs one.
        PageNote(LpIcons.InfoCircle, MemberWords.foldersEmpty(sharedInfo.state, false)!!)
    }
    // Phone: offer LibreSync unless it is already among the member's phone
    // apps - open it if it is installed, else send to the download page.
    // Gated on Ready.
    if (phone && ready) {
        val hasApp = paired.phoneApps.any { it.pkg == "org.zalvotix.libresync" }
        if (!hasApp) {
            // Checks this device's launcher, and sets only the label and icon; the click still
            // tries to open and falls back to the download page.
            val installed = controller.p.launcher.installed("org.zalvotix.libresync")
            PrimaryButton(
                label = if (installed) "Open LibreSync" else "Get LibreSync",
                    icon = if (installed) LpIcons.BothWays else LpIcons.Download,
                    onClick = {
                        if (!controller.p.launcher.openApp("org.zalvotix.libresync"))
                            controller.openUrl("https://downloads.example/download", app = false)
                    }, modifier = Modifier.fillMaxWidth())
        }
    }
    // Desktop: open LibreSync, or send the member to its download page.
    // Gated on Ready for the same reason the phone button is.
    if (!phone && ready) {
        // Like the phone case, installed changes only the label; a failed openSync goes to the
        // download page.
        val installed = controller.p.launcher.syncInstalled()
        PrimaryButton(
            label = if (installed) "Open LibreSync" else "Get your folders on this computer",
                icon = if (installed) LpIcons.BothWays else LpIcons.Download,
                onClick = {
                    if (!controller.p.launcher.openSync())
                        controller.openUrl("https://downloads.example/download/#dl-libresync-linux", app = false)
                }, modifier = Modifier.fillMaxWidth())
    }
}
