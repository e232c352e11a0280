/*
 * Holds either an Ok value or an Err with code, message, status and offline flag; okOrNull returns
 * the value, or null for Err.
 */
package org.zalvotix.admin.oneapp

sealed class AppResult<out T> {
    class Ok<T>(val value: T) : AppResult<T>()
    class Err(val code: String, val message: String, val status: Int = 0, val offline: Boolean = false) : AppResult<Nothing>()

    val okOrNull: T? get() = (this as? Ok<T>)?.value
}
