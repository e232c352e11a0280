/*
 * Builds the hosting page for one server by filling a ServerPage's slots: a subtitle row with the
 * server's name, plan, place and country, a hero panel with the paid-until date and current state,
 * console and power buttons, and a footer of provider, resize and link buttons. Data comes from
 * the local Server, the provider's RemoteServer, which may be null, and lookups on the Controller.
 * Each button click calls back into the Controller or the Ui's resize hub. A non-null busy value
 * greys out the power and resize buttons.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.HostCompany
import org.zalvotix.admin.app.QuickKind
import org.zalvotix.admin.app.linkHosting
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.RemoteServer

/**
 * Console, provider panel and link buttons ignore busy and stay clickable. Turn on calls powerOn
 * on c.ovh directly, while Restart and Turn off go through askOvh with their QuickKind.
 */
@Composable
internal fun HostingSection(
    c: Controller,
    server: Server,
    busy: String?,
    remote: RemoteServer?,
    company: HostCompany,
    ui: Ui,
) {
    val color = LpSkin.colors
    val state = LpSkin.state

    // Betalingsdatoen vises kun, når udbyderen har givet os oplysningerne.
    val paidUntil = if (remote?.hasInfo == true) {
        // The check hasInfo == true fails when remote is null, so remote is smart-cast to non-null
        // here.
        remote.paidUntil
    } else {
        null
    }

    ServerPage(
        server = server,
        state = state,
        colors = color,
        onBack = ui.onBack,
// Plan, placering og land som under-linjen; tomt bliver til ingen under-linje.
        subtitle = {
            EntryBox {
                // Example: plan "S1", place "Paris" and country "France" give "S1 · Paris ·
                // France". A blank plan is dropped before joining. If place and country are both
                // "France", distinct keeps one, giving "S1 · France". The country is looked up in
                // netOwners from the server's IP in dnsWanted, and is dropped when either step
                // yields null.
                IconRow(
                    icon = LpIcons.Server,
                    tint = Lp.green,
                    text = server.name,
                    detail = listOf(
                            remote?.plan?.takeIf { it.isNotBlank() },
                            remote?.place,
                            c.dnsWanted.ipOf(server)?.let { c.netOwners.countryOf(it) },
                        )
                        .filterNotNull()
                        .distinct()
                        .joinToString(" · ")
                        .takeIf { it.isNotBlank() },
                )
            }
        },
        hero = {
            PanelOn(color.tile, color.border) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // paidUntil is set only when the provider has info, so without it the panel
                    // shows just the state row.
                    if (paidUntil != null) {
                        EntryBox {
                            IconRow(
                                icon = LpIcons.Calendar,
                                tint = Lp.cyan,
                                text = "Paid until " + paidUntil,
                                detail = when (remote?.autoRenew) {
                                    // autoRenew is null when the provider does not say or when
                                    // remote itself is null, and then the date row has no second
                                    // line.
                                    true -> "Renews by itself"
                                    false -> "Will not renew by itself"
                                    null -> null
                                },
                            )
                        }
                    }

                    // The state row always shows. Its reason line appears only for goodGuy users
                    // and only when the provider gave a non-blank status text, so a null remote
                    // also hides it.
                    IconRow(
                        icon = state.icon,
                        tint = state.tint,
                        text = state.title,
                        detail = state.because.takeIf { ui.goodGuy && !remote?.statusText.isNullOrBlank() },
                    )
                }
            }
        },
        actions = listOf<@Composable (Modifier) -> Unit>(
            { m ->
                PillButton(
                    "Console",
                    LpIcons.Monitor,
                    { c.console(server) },
                    m,
                    PillStyle.TONAL,
                )
            },
            { m ->
                PillButton(
                    "Turn on",
                    LpIcons.Power,
                    { c.ovh.powerOn(server) },
                    m,
                    PillStyle.POSITIVE,
                    enabled = busy == null,
                )
            },
            { m ->
                PillButton(
                    "Restart",
                    LpIcons.Refresh,
                    { c.askOvh(server, QuickKind.OVH_RESTART) },
                    m,
                    PillStyle.PRIMARY,
                    enabled = busy == null,
                )
            },
            { m ->
                PillButton(
                    "Turn off…",
                    LpIcons.Power,
                    { c.askOvh(server, QuickKind.OVH_OFF) },
                    m,
                    PillStyle.DANGER,
                    enabled = busy == null,
                )
            },
        ),
        footer = listOfNotNull<@Composable (Modifier) -> Unit>(
// Åbner udbyderens eget panel.
            remote
                ?.panelUrl
                ?.takeIf { it.isNotBlank() }
                ?.let { url ->
                    @Composable { m: Modifier ->
                        PillButton(
                            "Provider panel",
                            LpIcons.External,
                            { c.openUrl(url) },
                            m,
                            PillStyle.TONAL,
                        )
                    }
                },
// Teksten afhænger af, om vi har rettigheder til at ændre størrelsen.
            { m ->
                PillButton(
                    if (ui.resizeHub.rightsOk()) "Change size" else "Allow size changes",
                    LpIcons.Upload,
                    { ui.resizeHub.open(server) },
                    m,
                    PillStyle.TONAL,
                    enabled = busy == null,
                )
            },
            if (ui.isNewcomer) {
                // listOfNotNull drops this null, and the panel entry when there is no usable URL,
                // so the footer holds one to three buttons: resize always, the others only when
                // they apply.
                null
            } else {
                { m ->
                    PillButton(
                        "Link ${company.name}",
                        LpIcons.Link,
                        { linkHosting(c, server) },
                        m,
                        PillStyle.POSITIVE,
                    )
                }
            },
        ),
    )
}
