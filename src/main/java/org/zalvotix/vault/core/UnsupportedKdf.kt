/*
 * Exception whose reason text also becomes its message.
 */
package org.zalvotix.vault.core

class UnsupportedKdf(val why: String) : Exception(why)
