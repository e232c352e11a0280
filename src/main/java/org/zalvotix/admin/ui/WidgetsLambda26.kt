/*
 * Holds a row's icon, tint, enabled flag, title, subtitle, server, and content and trailing
 * callbacks in a function a Composer can call later. Each call passes every captured value, both
 * stored changed masks, the composer and the caller's force flags to lambdaBody26 unchanged.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.model.Server

class WidgetsLambda26(
    private val icon: androidx.compose.ui.graphics.vector.ImageVector,
    private val tint: Long,
    private val enabled: Boolean,
    private val content: Function2<String, @Composable () -> Unit, Unit>,
    private val title: String,
    private val subtitle: String,
    private val server: Server?,
    private val trailing: Function3<Boolean, @Composable () -> Unit, @Composable () -> Unit, Unit>,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) = lambdaBody26(
        icon,
        tint,
        enabled,
        content,
        title,
        subtitle,
        server,
        trailing,
        changed,
        changed1,
        composer,
        force
    )
}
