package org.zalvotix.admin.ui

/**
 * The portal's still pictures, Base64-encoded, by portal id. The pictures aren't in this tree, so
 * none is listed and every portal draws its live scene instead.
 */
internal object PortalStillData {
    val base64: Map<String, String> = emptyMap()
}
