/*
 * Renders the sign-in step for joining an account: email and password fields bound to caller-owned
 * states, any join error, a progress line while a join runs, and one submit button. Typed text
 * lives in the MutableState objects passed in, so it survives recomposition and is visible to
 * whoever created them. The move itself is handed to model.joinSubmit.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Join: sign in to your own account here to move your server keys into it. */
internal class JoinAccountSignInContent(
    private val email: MutableState<String>,
    private val pw: MutableState<String>,
    private val model: VaultModel,
) {
    @Composable
    fun ColumnScope.Content() {
        CardTitle(
            LpIcons.key,
            "Sign in to your own account",
            "The email and master password you use in the Bitwarden app. Your server keys move into this account.",
        )
        LpField(
            "",
            email.value,
            { email.value = it },
            hint = "Email you sign in with",
        )
        LpField("", pw.value, { pw.value = it }, password = true, hint = "Your master password")
        model.joinError?.let { Warn(it) }
        if (model.joinWorking) LoadingLine("Moving your server keys. Please keep LibreVault open.", true)
        // The button is enabled only when the email contains '@', the password is non-empty, and
        // the model is neither busy nor already joining. This blocks a second submit while a join
        // is running.
        ButtonRow(
            listOf(
                spin(
                    Btn("Move my server keys", LpIcons.check, PillStyle.POSITIVE,
                        enabled = email.value.contains('@') && pw.value.isNotEmpty()
                            && !model.busy && !model.joinWorking
                    ) { model.joinSubmit(email.value, pw.value) },
                    model, "Moving…",
                )
            )
        )
    }
}
