/*
 * Builds one compact setup tile for a single product on a server, showing its icon, title and at
 * most one action chosen from the server's role state. tileEntry returns a composable lambda that
 * takes a Modifier, so the caller decides the tile's size and placement. Roles.has is read each
 * time that lambda runs. Buttons call back into the Controller to open, install or re-check.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.model.Server

/** Entree compacte : bloc vertical (icone + nom + action) au lieu d'une
 * barre horizontale. */
internal fun tileEntry(
    server: Server,
    product: Product,
    hasLp: Boolean?,
    gaveUp: Boolean,
    controller: Controller,
): @Composable (Modifier) -> Unit {
    return { m ->
        // L'etat du role est relu a chaque recomposition de l'entree.
        val hasRole = Roles.has(server, product)
        val icon = when (product) { Product.ZALVOTIX -> LpIcons.home; Product.BACKUP -> LpIcons.drive; Product.LIBREPOST -> LpIcons.mail }
        // hasRole has three states: true, false, or null while the check has no answer. The first
        // matching branch wins. For example, with hasRole false, product BACKUP and hasLp null,
        // the Install branch is skipped and the disabled "Not available yet" button is shown.
        val action: (@Composable () -> Unit)? = when {
            // Open appears only for ZALVOTIX with a non-blank webUrl. A true role in any other
            // case falls through to else, so the tile has no action.
            hasRole == true && product == Product.ZALVOTIX && !server.webUrl.isNullOrBlank() -> {
                {
                    PillButton(
                        "Open", LpIcons.external, { controller.openLpc(server) },
                        Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
                }
            }
            // ZALVOTIX is installable whatever hasLp is. Other products need hasLp to be exactly
            // true, so null counts as no.
            hasRole == false && (product == Product.ZALVOTIX || hasLp == true) -> {
                {
                    PillButton(
                        "Install", LpIcons.download, { controller.installProduct(server, product) },
                        Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
                }
            }
            hasRole == false -> {
                { PillButton("Not available yet", enabled = false, modifier = Modifier.fillMaxWidth()) }
            }
            // This must come before the plain null branch, or a check that gave up would keep
            // showing the spinner.
            hasRole == null && gaveUp -> {
                {
                    PillButton(
                        "Try again", LpIcons.refresh, {
                            // The server id is removed from appsGaveUp first, and only then is
                            // check called again.
                            controller.appsGaveUp.remove(server.id)
                            controller.check(server)
                        }, Modifier.fillMaxWidth(), style = PillStyle.PRIMARY)
                }
            }
            // A null role without gaveUp shows a spinner in place of a button.
            hasRole == null -> {
                { CircularProgressIndicator(Modifier.size(18.dp)) }
            }
            else -> null
        }
        // Tiles are always drawn unselected.
        EntryBox(
            modifier = m,
            selected = false,
        ) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
                Text(
                    product.title,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                action?.invoke()
                // This repeats the Try again condition, so the error note only ever appears under
                // that button.
                if (hasRole == null && gaveUp) {
                    Text(
                        "Couldn't check this app. Try again.",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
