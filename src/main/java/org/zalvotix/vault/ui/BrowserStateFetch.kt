package org.zalvotix.vault.ui

import kotlinx.coroutines.CoroutineScope

/** Asks the model for the browser's state. */
internal class BrowserStateFetch(private val model: VaultModel) : suspend (CoroutineScope) -> AutofillPrompt.ThirdParty? {
    /**
     * The scope is not used. The state comes straight from the model.
     */
    override suspend operator fun invoke(scope: CoroutineScope): AutofillPrompt.ThirdParty? = model.browserState()
}
