package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/** A card title about the LibreVault Keyring, with the key mark. */
@Composable
fun KeyringCardTitle(label: String, sub: String?) = CardTitle(LpIcons.key, label, sub)
