/*
 * Two composables run the first-password setup for one server, and both read and write the
 * controller's shared firstPassword hub rather than keeping their own copy of its state.
 * ChoosePasswordScreen holds the two typed passwords locally and asks the hub whether they are
 * valid and savable. It then launches hub.save on the controller's scope. Once the hub reports the
 * password saved for this server, or not owed, the screen switches to its finished branch. That
 * branch shows KeyringPart, which picks the vault follow-up from hub.keyring. Leaving by the
 * header back button, by the done button or by disposal each calls hub.leave.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.FirstPasswordHub
import org.zalvotix.admin.app.KeyringStep
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.PasswordStrength
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server

/**
 * Lets the user choose their own password for a server, then shows the
 * vault step that follows it.
 */
@Composable
fun ChoosePasswordScreen(c: Controller, serverId: String) {
    // If the id matches no known server, the screen sends the controller back to Home and returns
    // before composing anything.
    val server = c.servers.find { it.id == serverId }
    if (server == null) {
        c.screen = Screen.Home
        return
    }
    // The hub belongs to the controller, so its busy, message, keyring and code values outlive
    // recompositions and are shared with KeyringPart.
    val hub = c.firstPassword

    // Keyed on serverId, so disposal runs when the screen leaves composition or the server
    // changes. It calls hub.leave even after the buttons have already called it.
    DisposableEffect(serverId) {
        onDispose { hub.leave() }
    }

    // Keyed on serverId, so another server starts with both fields empty. The typed text stays in
    // composition memory and reaches the hub only through check, canSave and save.
    val newPassword = remember(serverId) { mutableStateOf("") }
    val again = remember(serverId) { mutableStateOf("") }

    // Already saved for this server, or no password was ever owed.
    val finished = hub.doneFor == serverId || !hub.owed(server)

    // The header and the bottom button column stay fixed, and the middle column takes the
    // remaining height and scrolls.
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                title = if (finished) "Your password" else "Choose your password",
                subtitle = server.name,
                onBack = {
                    hub.leave()
                    c.goBack()
                },
                icon = LpIcons.lock,
            )
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // The subtitle mentions the vault only when hub.keyring is MADE, that is, when a
                // recovery code is being shown.
                if (finished) {
                    PageState(
                        icon = null,
                        title = "Your password is saved",
                        subtitle = "Use it, with your username, to sign in to ${server.name} and " +
                            "its apps." + if (hub.keyring == KeyringStep.MADE) {
                                " It also opens your vault."
                            } else {
                                ""
                            },
                        accent = Lp.green,
                    )
                    KeyringPart(c, server)
                } else {
                    // The vault clause is added only when hub.wantsKeyring(server) says this
                    // server will get a vault after the save.
                    PageState(
                        icon = null,
                        title = "You don't have a password yet",
                        subtitle = "Choose one of your own. You use it to sign in to ${server.name} " +
                            "and its apps" + if (hub.wantsKeyring(server)) {
                                ", and to open your own vault."
                            } else {
                                "."
                            },
                        accent = Lp.amber,
                    )
                    LpCard {
                        CardTitle(
                            icon = LpIcons.lock,
                            title = "Your password",
                            subtitle = "At least 12 characters",
                            action = {
                                InfoButton(
                                    title = "Your password",
                                    body = "Three or four random words make a good password. It is " +
                                        "kept on ${server.name} only, and nobody else is told it. " +
                                        "You can change it later from your account.",
                                )
                            },
                        )
                        Spacer(Modifier.height(Dim.headerGap))
                        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                            // The password is read once, so the strength line, the error and the
                            // mismatch test all use the same value in this pass.
                            val pw = newPassword.value
                            // Editing clears hub.message, so a failure left by the last save
                            // disappears as soon as the user types. The second field does the
                            // same.
                            LpField(
                                label = "Password",
                                value = pw,
                                onChange = {
                                    newPassword.value = it
                                    hub.message = ""
                                },
                                secret = true,
                                error = if (pw.isNotEmpty()) {
                                    // The check runs only once something is typed, so an empty
                                    // field shows no error. Matching is handled separately by the
                                    // second field.
                                    hub.check(pw, "")
                                } else {
                                    null
                                },
                                modifier = Modifier.autofillAs(AutofillKind.NEW_PASSWORD) { newPassword.value = it },
                                leadingIcon = LpIcons.lock,
                            )
                            // Strength words appear only from 12 characters, matching the card
                            // subtitle. An 11-character password shows nothing here.
                            if (pw.length >= 12) {
                                Text(
                                    text = PasswordStrength.of(pw).words,
                                    color = Lp.faint,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            val typed = again.value
                            // A mismatch is reported only once the second field has text. For
                            // example, "abc" then "ab" is a mismatch, while "abc" then an empty
                            // field is not.
                            val mismatch = typed.isNotEmpty() && typed != pw
                            LpField(
                                label = "Type it again",
                                value = typed,
                                onChange = {
                                    again.value = it
                                    hub.message = ""
                                },
                                secret = true,
                                error = if (mismatch) "The two passwords are not the same." else null,
                                leadingIcon = LpIcons.lock,
                            )
                        }
                    }
                    // The hub fills this message when a save fails, and the fields clear it on
                    // edit.
                    if (hub.message.isNotBlank()) {
                        NoteLine(hub.message, Lp.amber, icon = LpIcons.warn)
                    }
                }
            }
            // The buttons sit outside the scrolling column, so they stay visible however long the
            // form is.
            Column(Modifier.fillMaxWidth().padding(Spacing.pagePadding)) {
                if (finished) {
                    val label = if (hub.keyring == KeyringStep.MADE) {
                        "I've saved my code"
                    } else {
                        "Done"
                    }
                    // Disabled while keyring is MAKING, so the user cannot leave before the
                    // recovery code exists.
                    PillButton(
                        label = label,
                        icon = LpIcons.check,
                        onClick = {
                            hub.leave()
                            c.goBack()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.POSITIVE,
                        enabled = hub.keyring != KeyringStep.MAKING,
                    )
                } else {
                    PillButton(
                        label = when {
                            // busy is tested first, so "Saving…" shows during a save even if
                            // tryAgain is still set from an earlier failure.
                            hub.busy -> "Saving…"
                            hub.tryAgain -> "Try again"
                            else -> "Save password"
                        },
                        icon = LpIcons.check,
                        onClick = {
                            c.scope.launch {
                                // The save runs on the controller's scope, not a composition
                                // scope, so leaving the screen does not cancel it. It reads the
                                // field values at click time.
                                hub.save(
                                    s = server,
                                    password = newPassword.value,
                                    again = again.value,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.POSITIVE,
                        enabled = hub.canSave(newPassword.value, again.value),
                        loading = hub.busy,
                    )
                }
            }
        }
    }
}

/**
 * Renders the vault step under a saved password, chosen entirely by the hub's current keyring
 * step.
 */
@Composable
private fun KeyringPart(c: Controller, server: Server) {
    val hub = c.firstPassword
    // Any device kind other than "android" is worded as a computer in the texts below.
    val thisDevice = if (c.p.device.kind == "android") "phone" else "computer"
    when (hub.keyring) {
        // NONE renders nothing, leaving only the saved-password message.
        KeyringStep.NONE -> Unit
        KeyringStep.MAKING -> PageLoading("Making your vault…")
        KeyringStep.MADE -> {
            // A missing code shows as an empty block, and an empty string is what gets copied.
            val code = hub.code ?: ""
            val clipboard = LocalClipboardManager.current
            LpCard {
                CardTitle(
                    icon = LpIcons.key,
                    title = "Your recovery code",
                    subtitle = "Shown only now",
                    action = {
                        InfoButton(
                            title = "Your recovery code",
                            body = "Your vault is locked with your password on this $thisDevice. " +
                                "The code opens it anywhere else: on a new phone or computer, or " +
                                "if your password is ever reset. ${server.name} never sees it, so " +
                                "nobody there can open your vault.",
                        )
                    },
                )
                Spacer(Modifier.height(Dim.headerGap))
                // The code is split on hyphens, cut into runs of four groups and rejoined. For
                // example, eight groups print as two lines of four, and ten groups print as 4, 4
                // and 2.
                Text(
                    // Four groups per line.
                    text = code.split('-').chunked(4).joinToString("\n") { it.joinToString("-") },
                    color = Lp.ink,
                    style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace),
                )
                Spacer(Modifier.height(Dim.headerGap))
                Text(
                    text = "Write it down and keep it safe. You need it to open your vault on " +
                        "another phone or computer.",
                    color = Lp.faint,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(Dim.headerGap))
                // The copied text is the code as the hub holds it, with its hyphens and without
                // the display line breaks.
                PillButton(
                    label = "Copy the code",
                    icon = LpIcons.copy,
                    onClick = {
                        clipboard.setText(AnnotatedString(code))
                        c.say("Copied. Paste it somewhere safe, then clear it.")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.TONAL,
                )
            }
        }
        // Install shows a card with a button that hands off to LibreVaultNeeded.install.
        KeyringStep.INSTALL -> {
            // Retries every two seconds while waiting for LibreVault.
            LaunchedEffect(server.id) {
                // The loop is keyed on server.id and runs while the step stays INSTALL. Each pass
                // waits two seconds, then calls hub.retryWaiting, and the condition is checked
                // again after that call. When the step changes, this branch leaves composition and
                // the effect is cancelled.
                while (hub.keyring == KeyringStep.INSTALL) {
                    delay(2_000)
                    hub.retryWaiting()
                }
            }
            LpCard {
                CardTitle(
                    icon = LpIcons.libreVault,
                    title = "Install LibreVault to finish",
                    subtitle = "Your vault is made as soon as it's on this $thisDevice",
                )
                Spacer(Modifier.height(Dim.headerGap))
                PillButton(
                    label = "Install LibreVault",
                    icon = LpIcons.libreVault,
                    onClick = { LibreVaultNeeded.install(c) },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.POSITIVE,
                )
            }
        }
        // LATER shows only a warning note, since vault setup is left to LibreVault.
        KeyringStep.LATER -> NoteLine(
            "Your vault isn't made yet. Set it up in LibreVault from ${server.name}'s page.",
            Lp.amber,
            icon = LpIcons.warn,
        )
    }
}
