/*
 * Draws the server page body inside the caller's column, choosing between an open extension tab
 * and the controller's current section. The controller and server reach every branch. Only the
 * overview gets the reach, reveal requester and a confirm callback, and the target goes to the
 * overview and keys sections.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.zalvotix.admin.api.ExtServerTab
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/** Body of the server page: an open extension tab, or else the selected section. */
internal class ServerPageBodyContent(
    private val extOpen: ExtServerTab?,
    private val c: Controller,
    private val s: Server,
    private val reach: Reach,
    private val target: Pair<String, Int>,
    private val reveal: BringIntoViewRequester,
    private val confirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        when {
            // A non-null extension tab wins whatever c.section holds, so the section choice is
            // ignored while a tab is open.
            extOpen != null -> scope.ExtTabBody(c, s, extOpen)
            else -> when (c.section) {
                // Remember keeps one lambda across recompositions. Calling it sets the
                // caller-owned confirm state to true.
                ServerSection.OVERVIEW -> OverviewSection(c, s, reach, target, reveal, remember { { confirm.value = true } })
                ServerSection.HEALTH -> HealthSection(c, s)
                // People, add, keys, logins and safety are passed as content lambdas to
                // HeldSection, while the other sections are drawn directly.
                ServerSection.PEOPLE -> HeldSection(c, s) { ServerPeopleSection(c, s) }
                ServerSection.SETUP -> SetupSectionPage(c, s)
                ServerSection.ADD -> HeldSection(c, s) { AddToServerSection(c, s) }
                ServerSection.DOMAINS -> DomainsSection(c, s)
                ServerSection.KEYS -> HeldSection(c, s) { KeysSection(c, s, target) }
                ServerSection.COSTS -> CostsSection(c, s)
                ServerSection.HOSTING -> HostingSection(c, s)
                ServerSection.LOGINS -> HeldSection(c, s) { LoginsSection(c, s) }
                ServerSection.SAFETY -> HeldSection(c, s) { SafetySection(c, s) }
                ServerSection.BACKUPS -> BackupsSection(c, s)
                ServerSection.DASHBOARDS -> ServerDashboardsSection(c, s)
            }
        }
    }
}
