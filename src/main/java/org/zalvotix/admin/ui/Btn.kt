package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

// An action button; carries whether it is mid-run and any in-flight label.
class Btn(val text: String, val icon: ImageVector?, val style: PillStyle = PillStyle.PRIMARY, val enabled: Boolean = true, val onClick: () -> Unit) {
    /** A button that [filled] draws as [PillStyle.FILLED], whatever [style] says. */
    constructor(text: String, icon: ImageVector?, style: PillStyle = PillStyle.PRIMARY, enabled: Boolean = true, filled: Boolean, onClick: () -> Unit) :
        this(text, icon, if (filled) PillStyle.FILLED else style, enabled, onClick)

    var working: Boolean = false; private set
    var workingText: String? = null; private set
    /**
     * Mutates this button in place and returns it, so the call can be chained.
     */
    fun busy(working: Boolean, text: String? = null): Btn { this.working = working; workingText = text; return this }
}
