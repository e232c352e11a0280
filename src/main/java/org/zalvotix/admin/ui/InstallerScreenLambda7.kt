package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.Paths
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.Steps

/**
 * Bundles every argument for installerScreenContent so the screen can be handed on as one
 * composable object; each call renders with exactly these stored values.
 */
class InstallerScreenLambda7(
    private val controller: Controller,
    private val step: InstallStep,
    private val ctx: StepCtx,
    private val label: String,
    private val icon: ImageVector,
    private val showMain: Boolean,
    private val enabled: Boolean,
    private val busy: Boolean,
    private val onMain: () -> Unit,
    private val stepIndex: Int,
    private val stepCount: Int,
    private val content: @Composable ColumnScope.() -> Unit = {},
) {
    @Composable
    operator fun invoke() {
        installerScreenContent(controller, step, ctx, label, icon, showMain, enabled, busy, onMain, stepIndex, stepCount, content)
    }

}

/**
 * The installer: the page it is on, by the page's id. A page with a composable of its own shows
 * it; a page named after a step shows who fixes that step.
 */
@Composable
fun InstallerScreen(c: Controller) {
    val installer = c.installer
    val pageId = installer.page
    val page = installer.path?.let { Paths.of(it) }?.pages?.firstOrNull { it.id == pageId }
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(page?.title ?: "Add a server", page?.step, { installer.back() }, LpIcons.server)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                when (pageId) {
                    "start" -> KindStart(c)
                    "wantdomain" -> WantDomainPage(c)
                    "provider" -> ProviderPage(c)
                    "plan" -> PlanPage(c)
                    "confirm" -> ConfirmPage(c)
                    "pick" -> PickPage(c)
                    "rentchoice" -> RentChoicePage(c)
                    "install" -> InstallPage(c)
                    "key" -> KeyPage(c)
                    "encrypt" -> EncryptPage(c)
                    "domain" -> DomainPage(c)
                    "reinstall" -> ReinstallPage(c)
                    "offsite" -> OffsitePage(c)
                    "anywhere" -> ConnectPage(c)
                    "bsinstall" -> BsInstallPage(c)
                    "bspair" -> BsPairPage(c)
                    "bssetup" -> BackupSetupPage(c)
                    "bsready" -> BackupReadyPage(c)
                    "backuplink" -> BackupLinkPage(c)
                    "mailinstall" -> MailInstallPage(c)
                    "mailready" -> MailReadyPage(c)
                    "mailpair" -> MailPairPage(c)
                    "offer" -> LinkOfferPage(c)
                    "kindwhere" -> KindWherePage(c)
                    "kindhave" -> KindHavePage(c)
                    "safety" -> SafetyPage(c)
                    "look" -> LookPage(c) { installer.advance() }
                    else -> Steps.byId[pageId]?.let { step -> ModeCard(step, installer.ctx()) }
                }
            }
        }
    }
}

/**
 * [installerScreenContent] for the page the installer is on: its context, and its place among the
 * trail's pages (a single step is one of one), with the page's own [content] under the head card.
 */
@Composable
internal fun StepPage(
    c: Controller,
    step: InstallStep,
    label: String,
    icon: ImageVector = LpIcons.arrowRight,
    showMain: Boolean = true,
    enabled: Boolean = true,
    busy: Boolean = false,
    onMain: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    val installer = c.installer
    val pages = installer.path?.let { Paths.of(it) }?.pages.orEmpty().map { it.id }
    val at = pages.indexOf(installer.page)
    InstallerScreenLambda7(c, step, installer.ctx(), label, icon, showMain, enabled, busy, onMain,
        at.coerceAtLeast(0), if (at >= 0) pages.size else 1, content)()
}

/**
 * One step of the installer as a page: where it is in the trail, the step's head card, and its
 * footer with "Skip for now" when it may be skipped and the main [label] button when [showMain].
 */
@Composable
internal fun installerScreenContent(
    controller: Controller,
    step: InstallStep,
    ctx: StepCtx,
    label: String,
    icon: ImageVector,
    showMain: Boolean,
    enabled: Boolean,
    busy: Boolean,
    onMain: () -> Unit,
    stepIndex: Int,
    stepCount: Int,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)) {
        if (stepCount > 1) {
            Text("Step ${stepIndex + 1} of $stepCount", color = Lp.faint, style = MaterialTheme.typography.labelMedium)
        }
        StepHeadCard(step, ctx, step.detect(ctx))
        content()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (step.optional(ctx)) {
                PillButton("Skip for now", LpIcons.Skip, { skipStep(controller, step, ctx) },
                    Modifier.weight(1f), PillStyle.OUTLINED, enabled = !busy)
            }
            if (showMain) {
                PillButton(label, icon, onMain, Modifier.weight(1f), PillStyle.FILLED,
                    enabled = enabled, busy = busy, busyLabel = "Working\u2026")
            }
        }
    }
}
