/*
 * Three process kinds, each paired with a display title.
 */
package org.zalvotix.admin.model

enum class ProcessKind(val title: String) {
    MOVE("Move"),
    SETUP("Set up"),
    RESTORE("Restore"),
}
