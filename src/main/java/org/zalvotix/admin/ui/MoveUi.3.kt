package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import org.zalvotix.admin.app.MoveCompany
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.ServerMoveHub
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.ovh.Plan

@Composable
private fun PlanChoice(hub: ServerMoveHub, co: MoveCompany, plan: Plan, target: MoveTarget?) {
    // A sold-out plan keeps its row and the tap is ignored, so the user can see it but never pick
    // it. Only sold-out blocks the pick; a plan whose disk is too small can still be chosen.
    val soldOut = hub.soldOut(plan)
    val fits = hub.planFits(plan)   // does the disk still hold this server?
    val pick = (target as? MoveTarget.New)?.pick
    // Both the provider and the plan code must match, so the same code offered by another company
    // does not also light up. A target that is not `New` gives a null pick, and then nothing is
    // highlighted.
    val picked = pick != null && pick.provider == co.id && pick.planCode == plan.code
    // Companies with list prices show the plan's monthly price, the rest the price with VAT.
    val price = Money.format(if (co.listPrice) plan.monthly else plan.monthlyWithVat, co.currency)
    Row(
        modifier = Modifier.fillMaxWidth().darkBox(picked)
            .clickable(role = Role.RadioButton) { if (!soldOut) hub.pick(co, plan) }
            .heightIn(min = 64.dp)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProviderLogo(co.id, 36.dp, co.name)
        Spacer(Modifier.width(12.dp))
        // The weight lets the name column take the space that is left, so the price column on the
        // right keeps the width of its own text.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "${breakable(co.name)} · ${breakable(plan.name)}",
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
            )
            Text("${plan.cpu} cores · ${plan.ramGb} GB · ${plan.diskGb} GB",
                style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            // Sold-out wins over the disk warning. The disk warning shows only when `fits` is
            // exactly false, so an unknown result shows no warning.
            if (soldOut) Text("Out of stock here",
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold), color = Lp.amber)
            else if (fits == false) Text("Disk too small for this server",
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold), color = Lp.amber)
        }
        Spacer(Modifier.width(8.dp))
        // A sold-out row shows "Not now" in place of a price.
        if (soldOut) Text("Not now", color = Lp.muted, fontSize = 12.sp)
        else Column(horizontalAlignment = Alignment.End) {
            Text(price, color = Lp.strong, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text("a month", color = Lp.muted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun DcChoice(hub: ServerMoveHub, dc: String, target: MoveTarget?) {
    // This is false unless the target is `New` with a pick, because a null `dc` never equals the
    // non-null `dc` passed in.
    val picked = (target as? MoveTarget.New)?.pick?.dc == dc
    Row(
        modifier = Modifier.fillMaxWidth().darkBox(picked)
            .clickable(role = Role.RadioButton) { hub.pickDc(dc) }
            .heightIn(min = 48.dp).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the region to the right edge, and the label gives up width first when
        // space is short.
        Text(Dcs.label(dc), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            color = Lp.strong, modifier = Modifier.weight(1f))
        Text(Dcs.region(dc), style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    }
}

@Composable
private fun ConfirmField(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelLarge.copy(fontSize = 11.sp),
            color = Lp.muted, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(3.dp))
        Text(value, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            color = Lp.value)
    }
}

@Composable
private fun SubView(toAccounts: () -> Unit) {
    // The 48 dp minimum height keeps the back row a full touch target.
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp)
            .clickable(role = Role.Button) { toAccounts() }.padding(horizontal = 8.dp)) {
        // The icon has no content description because the "Servers" text beside it already names
        // the row.
        Icon(painterResource(Res.drawable.chevleft), null, Modifier.size(18.dp), tint = Lp.value)
        Spacer(Modifier.width(4.dp))
        Text("Servers", style = MaterialTheme.typography.labelLarge.copy(fontSize = 13.sp), color = Lp.value)
    }
}

@Composable
private fun Rule() = androidx.compose.foundation.layout.Box(
    Modifier.fillMaxWidth().height(1.dp).background(Lp.line2)
)

/* One migration's live state. */
data class MigStatus(
    val phase: String = "",
    val feed: List<String> = emptyList(),
    val state: String = "",
    val newServerId: String = "", val newSsh: String = "", val newIp: String = "",
    val rootPass: String = "",
    val sshOk: Boolean = false, val requestId: String = "", val err: String = "",
)
data class MigLog(val at: String, val text: String, val err: Boolean = false)

/* Centre-aligned summary line, with an optional progress block below it. */
@Composable
private fun step(msg: String, err: Boolean, progress: String = "") {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            msg, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            color = if (err) Lp.red else Lp.body,
        )
        // With the default empty progress, only the summary line is drawn.
        if (progress.isNotEmpty()) Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp))
                .background(well()).padding(horizontal = 9.dp, vertical = 6.dp),
        ) {
            // Long progress text is cut to 6 lines and ends with an ellipsis.
            Text(
                progress,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                ),
                color = Lp.faint, maxLines = 6, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The statuses that conflict with a rebuild. */
private val REBUILD_BLOCKING = listOf("in_progress", "move", "migration_pending", "rebuild")

/* Centred, full-width hint line. */
@Composable
private fun probeLine(text: String) = Box(
    Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center,
) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = Lp.faint, textAlign = TextAlign.Center)
}

/* One log line: time, then text; red when it is an error. */
@Composable
private fun logLine(line: MigLog) = Text(
    "${line.at}  ${breakable(line.text)}",
    style = MaterialTheme.typography.labelLarge.copy(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
    color = if (line.err) Lp.red else Lp.body,
    maxLines = 16, overflow = TextOverflow.Ellipsis,
)
