/*
 * Three management levels, declared in the order FULL, FINISH, MANUAL.
 */
package org.zalvotix.admin.ui

enum class ManagedLevel {
    FULL,
    FINISH,
    MANUAL,
}
