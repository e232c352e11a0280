package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** The title and line for [p], or null when nothing is wrong. */
fun doorWords(p: DoorProblem): Pair<String, String>? = when (p) {
    // This when has no else branch, so a new DoorProblem value will not compile until it is given
    // words here. NONE gives null.
    DoorProblem.NONE -> null
    DoorProblem.BROKEN_PACKAGE ->
        "The browser helper is missing from this install" to
            "LibreVault needs installing again. Get it from " +
            "appsite.example/download."
    DoorProblem.TURN_ON ->
        "Turn the helper on in your browser" to
            "LibreVault has not heard from it yet. Switch it on in your " +
            "browser's extensions page."
}

/** The card's longer explanation for [p]. */
fun doorInfo(p: DoorProblem): String = when (p) {
    // Every other value, NONE included, gets the switch-it-on text. The card never asks for NONE
    // because it has already returned.
    DoorProblem.BROKEN_PACKAGE ->
        "The program that joins LibreVault to your browser, or the helper's " +
            "files, are not where LibreVault was installed. Installing " +
            "LibreVault again puts them back. Your passwords are not touched."
    else ->
        "Open your browser's extensions page, find LibreVault and switch it " +
            "on. If the browser does not list it, turn on Developer mode " +
            "there, choose Load unpacked and pick the folder " +
            "/opt/librevault/browser/extension."
}

/**
 * The link between the vault and the browser: what is wrong with it and how to
 * fix it. Shows nothing when all is well.
 */
@Composable
fun BrowserDoorCard(s: BrowserDoorSettings) {
    // Returns with no card at all when doorWords gives null, which happens only for NONE.
    val (title, line) = doorWords(s.problem) ?: return

    VCard {
        CardTitle(
            LpIcons.globe,
            "Fill in your browser",
            doorInfo(s.problem),
        )
        Row1(
            icon = LpIcons.alert,
            iconTint = Lp.amber,
            title = title,
            subline = line,
        )
    }
}
