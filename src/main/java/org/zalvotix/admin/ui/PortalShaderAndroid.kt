package org.zalvotix.admin.ui

import android.os.Build

/** The platform's portal shader, or null where there is none. */
// A runtime shader needs API 33+; below that, or if it fails to build, there is none.
fun createPortalShader(): PortalShader? =
	if (Build.VERSION.SDK_INT >= 33) runCatching { AgslPortal() }.getOrNull() else null
