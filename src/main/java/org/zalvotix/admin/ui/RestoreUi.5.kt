package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.MoveCompany
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.ServerRestoreHub
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.ovh.Plan

// Draws one selectable plan row with its provider logo, name, specs, price and stock state.
@Composable
private fun RestorePlanChoice(
    hub: ServerRestoreHub,
    company: MoveCompany,
    plan: Plan,
    target: MoveTarget,
) {
    // A plan with no places counts as out of stock.
    val full = plan.places.isEmpty()
    // Matches only when the target is a new server whose pick has both this provider and this plan
    // code; any other target or a null pick gives false through the == true check.
    val chosen = (target as? MoveTarget.New)?.pick
        ?.let { p -> p.provider == company.id && p.planCode == plan.code } == true
    // Companies flagged listPrice show plan.monthly; all others show the figure with VAT.
    val price = Money.format(if (company.listPrice) plan.monthly else plan.monthlyWithVat, company.currency)
    Row(
        Modifier
            .fillMaxWidth()
            .darkBox(chosen)
            .clickable(
                role = Role.RadioButton,
                onClick = { if (!full) hub.pick(company, plan) },
            ).heightIn(min = 64.dp)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProviderLogo(company.id, 36.dp, company.name)
        Spacer(Modifier.width(12.dp))
        // Weight makes the text take the leftover width, which keeps the price column at the far
        // end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "${company.name} · ${plan.name}",
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = Lp.strong,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                "${plan.cpu} cores · ${plan.ramGb} GB · ${plan.diskGb} GB",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
            )
            if (full) {
                Text(
                    "Out of stock here",
                    color = Lp.amber,
                    style = MaterialTheme.typography.bodySmall
                        .copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // Full plans show "Not now" instead of a price.
        if (full) {
            Text("Not now", color = Lp.muted, fontSize = 12.sp)
        } else {
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    price,
                    color = Lp.strong,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text("a month", color = Lp.muted, fontSize = 11.sp)
            }
        }
    }
}
