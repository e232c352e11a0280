/*
 * Naming each singleton in all() makes the JVM initialize it on first access. Calling warm() early
 * therefore runs all their initializers up front rather than at first use.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.api.Extensions
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.OpenOverlays

/** Touches every singleton so their static init runs. */
object StateObjects {
    fun all(): List<Any> = listOf(
        Look, BrandSkin, PageInfo, Backdrop, AppVisibility,
        PaneScroll, Startup, GraphicsSpeed,
        ServerAppIcons, ActivityTab, ActivityFilter,
        WelcomeTick, CompaniesNav, Extensions, LibreVaultNeeded, OpenOverlays
    )

    /**
     * The returned list is thrown away, because only building it matters.
     */
    fun warm() { all() }
}
