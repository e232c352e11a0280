/*
 * Wires a Compose field into platform autofill by mapping an AutofillKind to an autofill type and
 * registering a node in the autofill tree. The node's window bounds are kept current, and autofill
 * is requested on focus and cancelled when focus leaves. Filled text goes to the caller's latest
 * onFill.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree

@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.autofillAs(
    kind: AutofillKind,
    onFill: (String) -> Unit,
): Modifier = composed {
    val autofill = LocalAutofill.current
    val tree = LocalAutofillTree.current
    // The node is only rebuilt when the kind changes, so it calls the latest onFill.
    val onFillState = rememberUpdatedState(onFill)
    // The when is exhaustive, so a new AutofillKind constant will not compile until it is mapped
    // here.
    val type = when (kind) {
        AutofillKind.PASSWORD -> AutofillType.Password
        AutofillKind.NEW_PASSWORD -> AutofillType.NewPassword
        AutofillKind.EMAIL -> AutofillType.EmailAddress
    }
    val node = remember(kind) { AutofillNode(autofillTypes = listOf(type), onFill = { onFillState.value(it) }) }
    tree += node
    // The node's bounding box is refreshed on every global layout pass, so it follows the field
    // when it moves.
    onGloballyPositioned { node.boundingBox = it.boundsInWindow() }
        .onFocusChanged { state ->
            if (autofill != null) {
                // With no autofill service (autofill is null), focus changes do nothing.
                if (state.isFocused) autofill.requestAutofillForNode(node)
                else autofill.cancelAutofillForNode(node)
            }
        }
}
