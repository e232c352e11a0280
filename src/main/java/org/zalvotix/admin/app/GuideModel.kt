/*
 * Tracks progress through a fixed number of guide steps as Compose state, so readers recompose
 * when the index changes. The guide counts as finished once the index reaches count.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class GuideModel(val count: Int, start: Int = 0) {

    /**
     * Start is clamped to 0..count, so a start of 7 with count 5 begins finished.
     */
    var index by mutableStateOf(start.coerceIn(0, count))
        private set

    val finished: Boolean get() = index >= count

    fun title(): String = if (finished) "All done" else "Step ${number} of $count"

    /**
     * One-based step number, capped so a finished guide with count 5 still shows 5.
     */
    val number: Int get() = (index + 1).coerceAtMost(count)

    fun marks(): List<StepMark> = List(count) { i ->
        when {
            finished || i < index -> StepMark.DONE
            i == index -> StepMark.CURRENT
            else -> StepMark.TODO
        }
    }

    fun folded(): List<Int> = (0 until index.coerceAtMost(count)).toList()

    fun next(): Boolean {
        if (finished) return false
        index += 1
        return true
    }

    fun advanceFrom(step: Int): Boolean {
        if (finished || index != step) return false
        return next()
    }

    /**
     * Only steps already passed can be reopened, so the current or a later step is refused.
     */
    fun change(step: Int): Boolean {
        if (step < 0 || step >= index) return false
        index = step
        return true
    }

    fun resumeAt(step: Int) {
        if (step > index) index = step.coerceAtMost(count)
    }

    fun finish() {
        index = count
    }
}
