package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

// An action button; carries whether it is mid-run and any in-flight label.
class Btn(val label: String, val icon: ImageVector?, val style: PillStyle = PillStyle.PRIMARY, val enabled: Boolean = true, val onClick: () -> Unit) {
    /** The words on the button: [label] under the name most screens read. */
    val text: String get() = label

    /** A button that [filled] draws as [PillStyle.FILLED], whatever [style] says. */
    constructor(label: String, icon: ImageVector?, style: PillStyle = PillStyle.PRIMARY, enabled: Boolean = true, filled: Boolean, onClick: () -> Unit) :
        this(label, icon, if (filled) PillStyle.FILLED else style, enabled, onClick)

    var working: Boolean = false; private set
    var workingText: String? = null; private set
    /**
     * Mutates this button in place and returns it, so the call can be chained.
     */
    fun busy(working: Boolean, text: String? = null): Btn { this.working = working; workingText = text; return this }
}
