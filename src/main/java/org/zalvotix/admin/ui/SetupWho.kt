package org.zalvotix.admin.ui

/**
 * Every SetupRowItem carries exactly one of these in its who field.
 */
enum class SetupWho {
    /** A person has to do it. */
    YOU,
    /** Done automatically. */
    AUTO,
    /** A real outcome stated plainly. */
    DONE,
    /** A check underway right now. */
    CHECKING,
    /** A step that hit an error instead of finishing. */
    COULDNT,
    /** Something optional on offer. */
    OFFER,
}
