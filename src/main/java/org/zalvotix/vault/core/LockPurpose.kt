/*
 * Three purposes, each carrying a lowercase word used as its name.
 */
package org.zalvotix.vault.core

enum class LockPurpose(val word: String) {
    INDEX("index"),
    ITEM("item"),
    ANSWER("answer"),
    ;
}
