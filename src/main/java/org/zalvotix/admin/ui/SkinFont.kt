package org.zalvotix.admin.ui

/**
 * Skin-bundled typeface — the skin ships its own font file(s).
 */
data class SkinFont(val regular: String, val semibold: String?, val bold: String?)
