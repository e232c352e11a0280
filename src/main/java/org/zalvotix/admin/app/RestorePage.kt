package org.zalvotix.admin.app

/**
 * The restore flow, one question per page.
 */
enum class RestorePage {
    PICK,
    WHERE,
    NEW,
}
