/*
 * Builds a user sheet's password card and a key's remove button, sending every change through
 * UsersHub and reporting hub refusals and failed runs in the shared errorState. The password card
 * shows either a password the hub keeps in shownOnce, with copy and hide buttons, or the controls
 * for setting a new one. The ownPwState and typedState pair decides whether the field for typing
 * one's own password is open and what it holds. Confirmations are requested by writing an Ask into
 * askState, and the action runs from that Ask's callback.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerUser
import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

/** The password card in the user sheet. A password the hub holds as shown once
 *  is offered for copying until hidden. */
@Composable
internal fun ColumnScope.UserSheetCardContent(
    user: ServerUser,
    hub: UsersHub,
    server: Server,
    name: String,
    typedState: MutableState<String>,
    clip: ClipboardManager,
    controller: Controller,
    ownPwState: MutableState<Boolean>,
    errorState: MutableState<String>,
    app: Boolean,
    askState: MutableState<Ask?>,
    busy: Boolean,
) {
    // A passwordState of exactly "P" reads "Set"; any other value, including an empty one, reads
    // "None or locked".
    CardTitle(
        LpIcons.lock, "Password",
        if (user.passwordState == "P") "Set" else "None or locked",
    )
    VSpace(10)
    // The key joins server id and user name with a colon, for example id 7 and user "deploy" give
    // "7:deploy". The Hide button removes the same key, so both must stay built the same way.
    val shown = hub.shownOnce["${server.id}:$name"]
    if (shown != null) {
        InsetPanel { ShownOncePanel(shown) }
        VSpace(8)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PillButton(
                "Copy", LpIcons.copy,
                {
                    // Copying leaves the entry in shownOnce, so the panel stays until Hide removes
                    // it.
                    clip.setText(AnnotatedString(shown))
                    controller.say("Copied.")
                },
                Modifier.weight(1f),
                PillStyle.TONAL,
            )
            PillButton(
                "Hide", LpIcons.x,
                { hub.shownOnce.remove("${server.id}:$name") },
                Modifier.weight(1f),
                PillStyle.OUTLINED,
            )
        }
        VSpace(6)
        Text(
            "Shown once. Copy it now.",
            style = MaterialTheme.typography.bodySmall, color = Lp.faint,
        )
    } else {
        // The field is open only while ownPwState is true. "Type my own" opens it, and Cancel or a
        // successful reset closes it.
        if (ownPwState.value) {
            LpField(
                label = "New password",
                value = typedState.value,
                onChange = { typedState.value = it },
                password = true,
            )
            // The hub's warning shows only when weak returns text and the field is not empty, so
            // an empty field never shows a warning. The "Set it" button also stays off while weak
            // returns anything.
            hub.weak(typedState.value)
                ?.takeIf { typedState.value.isNotEmpty() }
                ?.let {
                    VSpace(4)
                    Text(it, style = MaterialTheme.typography.bodySmall, color = Lp.amber)
                }
            VSpace(8)
        }
        BoxWithConstraints {
            PasswordActionBox(
                errorState = errorState, controller = controller,
                hub = hub, server = server, name = name,
                pwShown = ownPwState, typed = typedState,
                app = app, askState = askState, busy = busy,
            )
        }
    }
}

/** A key's remove button; a refusal from the hub shows as an error instead. */
@Composable
internal fun KeyRemoveContent(
    hub: UsersHub,
    server: Server,
    name: String,
    key: PubKey,
    errorState: MutableState<String>,
    controller: Controller,
    askState: MutableState<Ask?>,
    app: Boolean,
) {
    // The refusal is looked up once per composition for the "removekey" action on this key's
    // fingerprint. When it is not null, a tap shows it as an error instead of asking, and the icon
    // is drawn faint.
    val refusal = hub.refusal(server, name, "removekey", key.fp)
    TouchIconButton(onClick = {
        if (refusal != null) {
            errorState.value = refusal
        } else {
            // A blank comment gets a fallback label so the question never quotes an empty name.
            val label = key.comment.ifBlank { "a key without a name" }
            val kind = KeyFacts.typeName(key.type, key.bits)
            askState.value = Ask(
                title = "Remove this key?",
                body = "Remove \"$label\" ($kind) from $name on ${server.name}? " +
                    "A copy of authorized_keys stays beside it on the server, and " +
                    "the key is kept under No longer active, where it can be put back.",
                action = "Remove",
            ) {
                // Both paths share this one lambda, so removal runs the same way whether or not a
                // second question is asked.
                val doIt: () -> Unit = {
                    runUserSheet(controller, errorState) {
                        hub.removeKey(server, name, key.fp)
                    }
                }
                // For the app's own login, confirming the first Ask replaces it with a second Ask
                // whose go is doIt, so the key is removed only after two confirmations. For any
                // other login it is removed after the first.
                if (app) {
                    askState.value = Ask(
                        title = "Remove it from ${Brand.name}'s login?",
                        body = "${Brand.name} logs in to ${server.name} as " +
                            "$name. Its own key stays.",
                        action = "Remove",
                        go = doIt,
                    )
                } else doIt()
            }
        }
    }) {
        Icon(
            LpIcons.trash, "Remove ${key.comment}",
            Modifier.size(18.dp),
            tint = if (refusal != null) Lp.faint else Lp.muted,
        )
    }
}

/** A password shown this once, in a fixed-width face so it can be read off exactly. */
@Composable
private fun ShownOncePanel(shown: String) {
    Text(shown, color = Lp.strong, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
}

/**
 * The password buttons: make a new one (shown once) or type one's own; while typing, set it or
 * cancel. The app's own login asks first.
 */
@Composable
private fun PasswordActionBox(
    errorState: MutableState<String>,
    controller: Controller,
    hub: UsersHub,
    server: Server,
    name: String,
    pwShown: MutableState<Boolean>,
    typed: MutableState<String>,
    app: Boolean,
    askState: MutableState<Ask?>,
    busy: Boolean,
) {
    // A null password makes the hub generate one, which it then holds as shown once.
    fun set(pw: String?) {
        // Only a null result from resetPassword closes the typing field and clears the typed text.
        // Any other result leaves both as they were.
        val go = {
            runAdminAction(controller, errorState) {
                hub.resetPassword(server, name, pw).also { if (it == null) { pwShown.value = false; typed.value = "" } }
            }
        }
        // The question appears for the app's own login or when the hub asks for a second yes. In
        // every other case the change runs at once.
        if (app || hub.needsSecondYes(server, name)) askState.value = Ask(
            "Change the password of $name?",
            "${Brand.name} uses this login on ${server.name}. The old password stops working at once.",
            "Change it",
        ) { go() } else go()
    }
    // While the field is open, the row offers "Set it" and Cancel; otherwise it offers a generated
    // password or typing one's own. Passing null to set asks the hub to generate the password.
    ButtonRow(
        if (pwShown.value) listOf(
            Btn("Set it", LpIcons.check, PillStyle.PRIMARY, !busy && typed.value.isNotEmpty() && hub.weak(typed.value) == null) { set(typed.value) },
            Btn("Cancel", LpIcons.x, PillStyle.OUTLINED) { pwShown.value = false; typed.value = "" },
        ) else listOf(
            Btn("Make a new one", LpIcons.refresh, PillStyle.PRIMARY, !busy) { set(null) },
            Btn("Type my own", LpIcons.keyboard, PillStyle.OUTLINED, !busy) { pwShown.value = true },
        ),
    )
}
