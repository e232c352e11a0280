/*
 * Bundles a value with its label, change callback, modifier, enabled and error flags, supporting
 * and placeholder text, line limits, autofill kind, optional icon, trailing-icon builder, IME
 * action callback and VisualTransformation into a function a Composer can call.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation

class WidgetsLambda39(
    private val value: String,
    private val label: String,
    private val onValueChange: Function1<String, Unit>,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val supportingText: String?,
    private val isError: Boolean,
    private val maxLines: Int,
    private val singleLine: Boolean,
    private val placeholder: String?,
    private val autofillKind: AutofillKind?,
    private val icon: androidx.compose.ui.graphics.vector.ImageVector?,
    private val trailingIcon: Function2<@Composable () -> Unit, Boolean, Unit>?,
    private val onAction: Function1<ImeAction, Unit>?,
    private val visualTransformation: VisualTransformation,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards all fifteen captured arguments in declaration order, then the three changed masks,
     * the composer and the caller's force flags, to lambdaBody39; nullable ones such as
     * placeholder, icon, trailingIcon or onAction go through as null without checks.
     */
    override fun invoke(composer: Composer, force: Int) = lambdaBody39(
        value,
        label,
        onValueChange,
        modifier,
        enabled,
        supportingText,
        isError,
        maxLines,
        singleLine,
        placeholder,
        autofillKind,
        icon,
        trailingIcon,
        onAction,
        visualTransformation,
        changed,
        changed1,
        changed2,
        composer,
        force
    )
}
