package org.zalvotix.admin.app

/** One step of the [FirstRunPlan]. */
enum class FirstStep {
    CONNECT,

    STATUS,

    SIGN_IN,

    /**
     * Left out of the done and total counts and the summary step counts.
     */
    VAULT,
}
