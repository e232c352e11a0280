package org.zalvotix.vault

import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.widget.inline.InlinePresentationSpec

/**
 * Autofill service: fill and save requests are handed to [Autofill].
 * Every call that touches the screen structure is under try/catch, so a
 * failure answers empty-handed instead of crashing.
 */
class VaultAutofillService : AutofillService() {

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        val response = try {
            // The last context is the current screen. An empty list throws and ends in a null
            // response.
            val structure = request.fillContexts.last().structure
            Autofill.respond(this, structure, inlineSpecs(request))
        } catch (_: Exception) {
            null
        }
        callback.onSuccess(response)
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        val login = try {
            Autofill.newLogin(request.fillContexts.last().structure)
        } catch (_: Exception) {
            null
        }
        // When nothing can be saved, the request is still answered with success.
        if (login == null) { callback.onSuccess(); return }

        // Saving may be slow, so it runs off the binder thread.
        Thread {
            try {
                Autofill.saveOrAsk(applicationContext, login)
            } catch (_: Exception) {
            }
            // The callback is answered after the save attempt ends, even when it threw.
            callback.onSuccess()
        }.apply { isDaemon = true; start() }
    }

    private fun inlineSpecs(request: FillRequest): List<InlinePresentationSpec> {
        // Inline suggestion specs need API 30, so older devices get none.
        if (Build.VERSION.SDK_INT < 30) return emptyList()
        return request.inlineSuggestionsRequest?.inlinePresentationSpecs.orEmpty()
    }

    companion object {
        const val MAX = 8
    }
}
