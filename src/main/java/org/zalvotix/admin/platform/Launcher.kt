package org.zalvotix.admin.platform

import androidx.compose.ui.graphics.ImageBitmap

interface Launcher{
	fun openUrl(url: String, appWindow: Boolean, pref: String): LaunchResult

	fun browsers(): List<String>

	/**
	 * env defaults to empty. Like pref in openUrl, it is passed through as given.
	 */
	fun terminal(title: String, argv: List<String>, pref: String, env: Map<String, String> = emptyMap()): LaunchResult

	fun terminals(): List<String>

	fun bitwardenSocket(): String?

	fun knownHostsUnlockPath(): String

	// The defaults below report "unsupported"; platforms that can do more override them.
	fun handOff(name: String, mime: String, text: String, pkg: String? = null): Boolean = false

	fun share(title: String, text: String): Boolean = false

	/** Opens [url] in the system browser; returns the line to show. */
	fun open(url: String): String = openUrl(url, false, "auto").let {
		if (it.ok) "Opened in your browser." else it.message.ifBlank { "Couldn't open $url." }
	}

	fun openScreenLockSettings(): Boolean = false

	fun syncInstalled(): Boolean = false

	fun openSync(): Boolean = false

	fun installed(pkg: String): Boolean = false

	fun openApp(pkg: String): Boolean = false

	fun openAppLink(pkg: String, uri: String): Boolean = false

	/**
	 * An icon that cannot be had is null, to match the false of the other defaults.
	 */
	fun appIcon(pkg: String): ImageBitmap? = null
}
