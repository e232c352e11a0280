/*
 * A sealed hierarchy of three badge cases; only Left carries a number.
 */
package org.zalvotix.admin.app

sealed class Badge {
    object None : Badge()
    class Left(val n: Int) : Badge()
    object Done : Badge()
}
