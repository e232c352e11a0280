/*
 * Calls PageInfo.remove with the held text when its effect is disposed.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.DisposableEffectResult

class IntroCardDisposable(
    private val text: String
) : DisposableEffectResult {
    override fun dispose() {
        PageInfo.remove(text)
    }
}
