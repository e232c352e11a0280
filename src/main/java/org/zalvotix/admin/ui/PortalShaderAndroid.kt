package org.zalvotix.admin.ui

import android.os.Build

// A runtime shader needs API 33+; below that, or if it fails to build, there is none.
actual fun createPortalShader(): PortalShader? =
	if (Build.VERSION.SDK_INT >= 33) runCatching { AgslPortal() }.getOrNull() else null
