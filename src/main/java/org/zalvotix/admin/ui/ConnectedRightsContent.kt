package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.OvhHub
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.ovh.OvhRights

/** The panel behind the info button: the rights the key holds, or the requested ones if none are known. */
@Composable
internal fun ConnectedRightsContent(hub: OvhHub) {
    // An empty rules list counts as unknown, so the requested OvhRights rules are listed instead,
    // each as "method path".
    val active = hub.info?.rules?.takeIf { it.isNotEmpty() }
        ?: OvhRights.rules.map { "${it.method} ${it.path}" }
    InfoButton(
        "What it can do",
        "The rights ${Brand.name} holds:\n\n" + active.joinToString("\n"),
    )
}
