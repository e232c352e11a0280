/*
 * Signals a failed key check, by default blaming a wrong password or altered data.
 */
package org.zalvotix.vault.core

class BadKeyException(msg: String = "wrong password or changed data") : Exception(msg)
