package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.Server

// ── SAFER LOGINS · read-only key row ────────────────────────────────────────
// The "look-only" chip, then one part after it: a tick once the read-only key
// is installed, a spinner while installing, and a Try again button when it
// failed.
internal class ReadOnlyKeyRow(
  private val server: Server,
  private val actor: Actor,
  private val ctx: StepCtx,
) {
  @Composable
  operator fun invoke() {
    // Branch order matters. A made key wins over busy and error, and busy wins over error, so a
    // leftover error never shows Try again while a run is going.
    Row(verticalAlignment = Alignment.CenterVertically) {
      LoginChip("look-only")
      // After it comes just the one part this row adds (right of the chip).
      when {
        // Made: one green ✓. Nothing to approve, so no buttons at all.
        server.readOnlyKey -> { Spacer(Modifier.width(8.dp)); DoneTick() }
        // Working: a spinner only — no button.
        actor.busy -> { Spacer(Modifier.width(8.dp)); LoadingDot() }
        // Stopped: its own Try again so this row never does nothing.
        actor.error != null -> {
          // Each branch adds its own spacer, so an idle row ends at the chip with no trailing gap.
          Spacer(Modifier.width(8.dp))
          // Reruns HardenStep with the "readonly" choice, using the same actor and context.
          PillButton(
            "Try again",
            LpIcons.refresh,
            { actor.run(HardenStep, ctx, StepChoice("readonly", "Install the read-only key")) },
            Modifier,
            PillStyle.PRIMARY,
            compact = true,
          )
        }
        // Idle and not made: nothing extra.
      }
    }
  }
}
