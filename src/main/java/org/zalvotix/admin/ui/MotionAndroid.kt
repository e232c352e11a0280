package org.zalvotix.admin.ui

// Android's animation scale; 0 means animations are removed.
internal var androidAnimatorScale: Float = 1f

/**
 * Only an exact zero counts, so a slowed scale such as 0.5 does not.
 */
internal fun systemReducedMotion(): Boolean = androidAnimatorScale == 0f
