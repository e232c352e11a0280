package org.zalvotix.vault

import android.app.assist.AssistStructure
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.autofill.AutofillManager
import android.view.inputmethod.InlineSuggestionsRequest
import android.widget.inline.InlinePresentationSpec
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.ui.Backdrop
import org.zalvotix.admin.ui.RingKind
import org.zalvotix.vault.ui.AutofillRules
import org.zalvotix.vault.ui.VaultApp
import org.zalvotix.vault.ui.VaultModel

/**
 * Shown by the autofill service for an authentication-gated fill: the user unlocks the vault,
 * then the logins are returned as an authenticated `FillResponse` with RESULT_OK, or the fill is
 * canceled.
 */
class AutofillUnlockActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val structure = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(
                AutofillManager.EXTRA_ASSIST_STRUCTURE,
                AssistStructure::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE)
        }
        // Without the structure there is nothing to fill, so cancel before touching the model.
        if (structure == null) { setResult(RESULT_CANCELED); finish(); return }

        // Inline suggestions request, if a keyboard strip is driving this fill (API 30+).
        val inlineSpecs: List<InlinePresentationSpec> = if (Build.VERSION.SDK_INT >= 30) {
            val req: InlineSuggestionsRequest? = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(
                    AutofillManager.EXTRA_INLINE_SUGGESTIONS_REQUEST,
                    InlineSuggestionsRequest::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(
                    AutofillManager.EXTRA_INLINE_SUGGESTIONS_REQUEST
                )
            }
            // A missing request or one with no specs gives an empty list.
            req?.inlinePresentationSpecs.orEmpty()
        } else emptyList()

        // Fields read once synchronously from the ASSIST_STRUCTURE on the launching intent.
        val screen = Autofill.read(structure)
        // Computed once from the launch intent and not re-read after unlock.
        val step = AutofillRules.step(screen.fields, screen.words)

        val model = LibreVaultApp.model(this)
        model.showLockPage()

        // Back goes through the model first; when it has nothing to go back to, the fill is canceled.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // False means the model had nothing to go back to.
                if (!model.back()) { setResult(RESULT_CANCELED); finish() }
            }
        })

        Backdrop.kind = RingKind.PORTAL
        setContent {
            VaultApp(model)

            // Wait for the keyring to unlock, then build the fill. Returns a login (RESULT_OK)
            // or cancels (no fill).
            LaunchedEffect(Unit) {
                // Suspends until the keyring becomes non-null, which happens when the user unlocks
                // through the VaultApp UI.
                snapshotFlow { model.keyring != null }.first { it }
                // Wait (up to 15 s) for the servers to finish loading before building the response.
                withTimeoutOrNull(15_000) {
                    // The isNotEmpty check is needed because none on an empty list is true, so an
                    // empty server list would otherwise pass at once. On timeout the fill is still
                    // built from whatever has loaded.
                    snapshotFlow { model.servers.isNotEmpty() && model.servers.none { it.loading } }
                        .first { it }
                }
                // Step.None means nothing on the screen can be filled, so no response is built and
                // the fill is canceled.
                val response = if (step !is AutofillRules.Step.None) Autofill.loginsResponse(this@AutofillUnlockActivity, model, screen, step, inlineSpecs) else null
                if (response != null) setResult(RESULT_OK, Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, response))
                else setResult(RESULT_CANCELED)
                finish()
            }
        }
    }
}
