/*
 * Marks each TidyRun step; current prefers WORKING, then the last DONE.
 */
package org.zalvotix.admin.app

enum class TidyStepState { WAIT, WORKING, DONE, FAILED }
