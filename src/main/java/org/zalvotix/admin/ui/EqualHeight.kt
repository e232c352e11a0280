/*
 * Holds one integer in Compose snapshot state, starting at zero, so any write triggers
 * recomposition of readers.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

class EqualHeight {
    var max by mutableIntStateOf(0)
}
