package org.zalvotix.admin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Plays the welcome screen opening into the app: [zoomAnim] runs up to 1 over
 * 750 ms, then [flash] fades to 0 over 200 ms, and then [onContinue] is called.
 *
 * Reduced motion skips both animations and goes straight in.
 */
suspend fun welcomePortalFlash(reduce: Boolean, zoomAnim: Animatable<Float, AnimationVector1D>, flash: Animatable<Float, AnimationVector1D>, onContinue: () -> Unit) {
	// Both animatables keep their current values here.
	if (reduce) { onContinue(); return }
	// animateTo suspends until the zoom ends, so the fade starts afterwards: 950 ms in all before
	// onContinue.
	zoomAnim.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
	flash.animateTo(0f, tween(200))
	onContinue()
}
