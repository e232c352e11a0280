package org.zalvotix.vault.ui

import androidx.compose.runtime.DisposableEffectResult

/** Leaving the server screen ends Select mode for [ServerView]. */
class EndSelectOnDispose(
    private val model: VaultModel,
    private val view: ServerView,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so Select mode
     * never outlives the screen.
     */
    override fun dispose() = model.endSelect(view)
}
