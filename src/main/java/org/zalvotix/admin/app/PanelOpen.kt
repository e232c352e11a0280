package org.zalvotix.admin.app

import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.PanelSession

/**
 * The outcome of opening the panel: the [address] used, the session [result],
 * whether the connection was [repaired] or went [viaSsh], and a [problem] to
 * show, if any.
 */
class PanelOpen(
    val address: String?,
    val result: AppResult<PanelSession>,
    val repaired: Boolean = false,
    val viaSsh: Boolean = false,
    val problem: String? = null,
)
