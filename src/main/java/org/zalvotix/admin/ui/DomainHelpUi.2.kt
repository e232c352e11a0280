package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.DomainChoice
import org.zalvotix.admin.provider.ProviderCatalogue

@Composable
fun DomainOptionsCard(choice: DomainChoice) {
    // Nothing is shown without a DNS provider id or when the domain is set up manually.
    val id = choice.dns ?: return
    if (choice.manual) return
    // Falls back to the raw id when the catalogue has no entry.
    val name = ProviderCatalogue.byId(id)?.name ?: id
    // Starts expanded when moving is already chosen; the initial value is read only on first
    // composition.
    val open = remember { mutableStateOf(choice.move) }
    ActionChip(if (open.value) "Fewer options" else "More options", LpIcons.chevronDown, { open.value = !open.value })
    // The card stays visible whenever moving is selected, even after "Fewer options", so the
    // chosen name-server step is never hidden.
    if (!open.value && !choice.move) return
    LpCard {
        CardTitle(LpIcons.key, "Where is the domain registered?")
        VSpace(8)
        RadioRow(
            !choice.move,
            "Keep its records at $name",
            "The domain is already with $name, or its settings already point there. Nothing is moved.",
            onClick = { choice.move = false },
        )
        // Without moving support, the note replaces the option, so moving cannot be picked here.
        if (canMove(id)) {
            RadioRow(
                choice.move,
                "Registered elsewhere, use $name for its DNS",
                "DNS is the address book that says which server a name goes to. " + moveNote(id),
                onClick = { choice.move = true },
            )
        } else {
            Text(moveNote(id), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        if (choice.move) {
            VSpace(8)
            Brief(
                "You then change one setting at the company where you bought the domain, its name servers. The next steps show exactly what to enter, with copy buttons.",
                style = MaterialTheme.typography.bodySmall,
                color = Lp.muted,
            )
        }
    }
}

@Composable
fun TickList(c: Controller, d: String) {
    // Draws nothing when this domain has no ticks.
    val ticks = c.domains.ticks[d] ?: return
    InsetPanel {
        ticks.forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // State 1 gets a cyan clock and a trailing ellipsis, 2 a check, 3 a warning; any
                // other value a faint clock and faint text.
                val (icon, tint) = when (t.state) {
                    1 -> LpIcons.clock to Lp.cyan
                    2 -> LpIcons.checkCircle to Lp.green
                    3 -> LpIcons.warn to Lp.red
                    else -> LpIcons.clock to Lp.faint
                }
                Icon(icon, null, Modifier.size(16.dp), tint = tint)
                Spacer(Modifier.width(10.dp))
                Text(
                    t.text + if (t.state == 1) "…" else "",
                    color = if (t.state == 0) Lp.faint else Lp.ink,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
