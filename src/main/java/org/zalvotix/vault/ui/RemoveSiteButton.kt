/*
 * Shows a small icon button that deletes the website at index n from form.sites.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.LpIcons

// Removes a website row.
@Composable
internal fun RemoveSiteButton(form: ItemForm, n: Int) {
  SmallIconButton(LpIcons.x, "Remove this website", onClick = { form.sites.removeAt(n) })
}
