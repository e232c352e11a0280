/*
 * Renders the add-a-server installer from the controller's installer state. InstallerScreen finds
 * the current page among the pages of the current path, draws a header and a scrolling body, and
 * picks what to show from the page id. Pages that belong to a step go through StepPage, which
 * works out the page's place in the trail and builds a StepScreenArgs. Invoking that runs
 * installerScreenContent, which stacks the step counter, head card, page content and footer
 * buttons. installer.page, installer.path, installer.ctx() and installer.single are read on each
 * composition, and no state is kept here.
 */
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
import org.zalvotix.admin.install.DevicesStep
import org.zalvotix.admin.install.DnsRecordsStep
import org.zalvotix.admin.install.DomainStep
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.SshVpnStep
import org.zalvotix.admin.install.WebAddressStep
import org.zalvotix.admin.install.Paths
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.Steps

/**
 * Carries the twelve arguments of one installerScreenContent call unchanged. StepPage builds it
 * and calls it at once with (). The content block defaults to empty, so a page can show only the
 * head card and footer.
 */
class StepScreenArgs(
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
 * The installer: the page it is on, by the page's id, under the trail's stage bar. A page with a
 * composable of its own shows it; any other page of a step shows that step in the step frame.
 */
@Composable
fun InstallerScreen(c: Controller) {
    val installer = c.installer
    val pageId = installer.page
    // page is null when there is no path, or when the path's pages have no entry with this id. The
    // header then falls back to "Add a server" with no step, and the step bar is left out, but the
    // when below still dispatches on the raw id.
    val page = installer.path?.let { Paths.of(it) }?.pages?.firstOrNull { it.id == pageId }
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(page?.title ?: "Add a server", page?.step, { installer.back() }, LpIcons.server)
            // weight(1f) gives this column the height left under the header, so only the page body
            // scrolls.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                if (page != null && installer.path?.let { Paths.of(it) }?.showProgress == true) {
                    // The bar marks the stage of the page's group, counted from one: a group at
                    // index 2 of Paths.STEPS gives 3, and a group missing from the list gives
                    // indexOf -1, so 0.
                    NamedStepBar(Paths.STEPS, Paths.STEPS.indexOf(page.group) + 1)
                }
                // Some ids share a composable: "kinduse" and "kindhave", "pair-link" and "pair",
                // "offsite" and "backups", "anywhere" and "connect". The step ids below wrap their
                // page in StepPage with showMain = false and a no-op onMain, so the footer has
                // only the skip button. Any other id falls to the step named by its page, or to a
                // step keyed by the id itself, shown in the step frame; if neither exists, nothing
                // is drawn.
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
                    "bslink" -> BackupLinkPage(c)
                    "mailinstall" -> MailInstallPage(c)
                    "mailready" -> MailReadyPage(c)
                    "mailpair" -> MailPairPage(c)
                    "linkoffer" -> LinkOfferPage(c)
                    "kindwhere" -> KindWherePage(c)
                    "kinduse", "kindhave" -> KindHavePage(c)
                    "safety" -> { SafetyPage(c); PageActionBar(safetyAction(c)) }
                    "safetychange" -> { SafetyChangePage(c); PageActionBar(safetyChangeAction(c)) }
                    "look" -> ServerLookPage(c)
                    "have" -> HavePage(c)
                    "reach" -> ReachPage(c)
                    "offer" -> OfferPage(c)
                    "done" -> DonePage(c)
                    "pair-link", "pair" -> PairLinkPage(c)
                    "pair-code" -> PairCodePage(c)
                    "pairing" -> PairingPage(c)
                    "join" -> JoinPage(c)
                    "joined" -> JoinedPage(c)
                    "keeper" -> KeeperPage(c)
                    "backups" -> OffsitePage(c)
                    "connect" -> ConnectPage(c)
                    "unlock" -> UnlockPage(c)
                    "unlocksaved" -> UnlockSavedPage(c)
                    "harden" -> StepPage(c, HardenStep, "Next", showMain = false, onMain = {}) { SaferLoginsPage(c, installer.ctx()) }
                    "sshvpn" -> StepPage(c, SshVpnStep, "Next", showMain = false, onMain = {}) { SshVpnPage(c) }
                    "devices" -> StepPage(c, DevicesStep, "Next", showMain = false, onMain = {}) { DevicesStepPage(c) }
                    "webaddress" -> StepPage(c, WebAddressStep, "Next", showMain = false, onMain = {}) {
                        // One WebAddressPage per domain in the step context, in that order; with
                        // no domains the page shows only its head card and footer.
                        DomainStep.domainsOf(installer.ctx()).forEach { WebAddressPage(c, it) }
                    }
                    "hostco", "domainco" -> Steps.byId.getValue(pageId).let { step ->
                        StepPage(c, step, "Next", showMain = false, onMain = {}) { CompanyLinkPage(c, step) }
                    }
                    "dnsrecords" -> StepPage(c, DnsRecordsStep, "Next", showMain = false, onMain = {}) {
                        // Nothing is listed when the installer has no subject; otherwise there is
                        // one DnsRecordsPage for each domain that dnsWanted returns for it.
                        installer.subject()?.let { s -> c.dnsWanted.domainsOf(s).forEach { DnsRecordsPage(c, it) } }
                    }
                    else -> Steps.byId[page?.step ?: pageId]?.let { step -> StepFramePage(c, step) }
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
    // at is -1 when the current page is not in the path or there is no path, and the counter then
    // counts as one of one, which hides it. With pages [a, b, c] on b, at is 1 and the head reads
    // "Step 2 of 3".
    val at = pages.indexOf(installer.page)
    // The trailing () invokes the args at once, drawing the page in this composition.
    StepScreenArgs(c, step, installer.ctx(), label, icon, showMain, enabled, busy, onMain,
        at.coerceAtLeast(0), if (at >= 0) pages.size else 1, content)()
}

/**
 * One step of the installer as a page: where it is in the trail, the step's head card, the page's
 * own [content], and its footer with "Skip for now" when it may be skipped and the main [label]
 * button when [showMain].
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
        // A count of one, as for a page outside the trail, shows no counter.
        if (stepCount > 1) {
            Text("Step ${stepIndex + 1} of $stepCount", color = Lp.faint, style = MaterialTheme.typography.labelMedium)
        }
        // The head card gets what step.detect reports for this context, called again on every
        // composition.
        StepHeadCard(step, ctx, step.detect(ctx))
        content()
        // Both buttons take weight(1f). When both show, they split the row evenly; when one emits
        // nothing, the other gets the full width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Skip shows where Engine.canSkip allows it (never on a done step), and never in a
            // one-step flow, where skipping would only close it.
            val canSkip = !controller.installer.single && Engine.canSkip(step, ctx)
            StepFooterSkipButton(canSkip, controller, step, ctx, busy).Content(Modifier.weight(1f))
            StepFooterMainButton(showMain, label, icon, onMain, enabled, busy).Content(Modifier.weight(1f))
        }
    }
}
