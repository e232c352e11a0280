package org.zalvotix.admin.ui

/**
 * A device's portal background settings.
 *
 *  - [show] whether the portal is shown.
 *  - [colors], [color1], [color2], [blend] are the palette as stored.
 *  - [speed] how fast the portal drifts.
 */
data class PortalPrefs(
	val show: Boolean = true,
	val colors: String = "theme",
	val color1: String? = null,
	val color2: String? = null,
	val blend: String = "",
	val speed: Float = 3f,
)
