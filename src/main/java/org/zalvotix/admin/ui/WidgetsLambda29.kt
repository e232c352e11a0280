/*
 * Captures a label, text, icon, click and optional long-click handlers, two nullable servers and
 * their content callbacks in a function a Composer can call later. Each call hands all captured
 * values, both changed masks, the composer and the caller's force flags to lambdaBody29 unchanged.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.model.Server

class WidgetsLambda29(
    private val label: String,
    private val text: String,
    private val onClick: Function0<Unit>,
    private val icon: androidx.compose.ui.graphics.vector.ImageVector,
    private val onLongClick: Function0<Unit>?,
    private val server: Server?,
    private val content: Function2<Server, String?, Unit>,
    private val otherServer: Server?,
    private val itemContent: Function3<Server, String?, Boolean, Unit>,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) = lambdaBody29(
        label,
        text,
        onClick,
        icon,
        onLongClick,
        server,
        content,
        otherServer,
        itemContent,
        changed,
        changed1,
        composer,
        force
    )
}
