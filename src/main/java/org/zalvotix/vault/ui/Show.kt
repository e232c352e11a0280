/*
 * A plain two-value enum with no fields or methods of its own.
 */
package org.zalvotix.vault.ui

enum class Show {
    ALL,
    FAVOURITES,
}
