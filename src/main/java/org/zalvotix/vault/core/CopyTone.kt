/*
 * Four data-free tones. Their ordinals follow declaration order, starting with GREEN at 0.
 */
package org.zalvotix.vault.core

enum class CopyTone {
    GREEN,
    ORANGE,
    AMBER,
    GREY
}
