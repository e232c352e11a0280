/*
 * A name and value pair of strings with an integer type defaulting to 0. Equality compares all
 * three.
 */
package org.zalvotix.vault.core

data class CustomField(
    val name: String,
    val value: String,
    val type: Int = 0
)
