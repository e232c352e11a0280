package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.AppLoginDoor
import org.zalvotix.admin.app.Controller

/** What the admin app's own login concierge asks the person.
 *
 *  Two outcomes and nothing else: allow, or not now. */
@Composable
fun AppLoginAskSheet(c: Controller, ask: AppLoginDoor.Ask) {
    AppLoginAskBody(
        ask = ask,
        onAllow = { c.appLoginDoor.answer(ask, true) },
        // Ignored while an answer is already in flight.
        onNotNow = { if (!ask.busy) c.appLoginDoor.answer(ask, false) },
    )
}

/** Stateless body. The only widget that allows anything is the one labelled
 *  to do that, and dismissing the sheet reads as "not now". */
@Composable
fun AppLoginAskBody(
    ask: AppLoginDoor.Ask,
    onAllow: () -> Unit,
    onNotNow: () -> Unit,
) {
    // The subtitle falls back to the server alone when the person's name is blank.
    LpSheet(
        title = "Let LibreSync use your sign-in?",
        subtitle = if (ask.person.isBlank()) ask.server else "${ask.person} on ${ask.server}",
        // Backing out of the sheet is "not now", never "allow".
        onClose = onNotNow,
        icon = LpIcons.signIn,
    ) {
        Fact(
            "LibreSync on this computer will keep your shared folders in step. It never sees your password.",
            LpIcons.lock,
        )

        // Shows progress while ask.busy, the same flag that disables Not now.
        PillButton(
            label = "Allow",
            icon = LpIcons.check,
            onClick = onAllow,
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
            loading = ask.busy,
            loadingLabel = "Allowing…",
        )
        // Disabled while an answer is in flight. Dismissing the sheet reaches the same callback,
        // so onNotNow repeats the busy check.
        PillButton(
            label = "Not now",
            icon = LpIcons.x,
            onClick = onNotNow,
            modifier = Modifier.fillMaxWidth(),
            enabled = !ask.busy,
            style = PillStyle.TONAL,
        )
    }
}
