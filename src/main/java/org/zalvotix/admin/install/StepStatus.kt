package org.zalvotix.admin.install

/**
 *  Where one step stands.
 */
sealed class StepStatus(val label: String) {
    /** Still to do. */
    object ToDo : StepStatus("To do")

    /** Something is wrong; [what] says what. */
    data class Wrong(val what: String) : StepStatus("Wrong")

    /** Something is there already. Offer the choices. */
    data class Found(val what: String, val choices: List<StepChoice>) : StepStatus("Found") {
        /** The choice marked default, or the first one when none is. */
        val default: StepChoice
            get() = choices.find { it.default } ?: choices.first()
    }

    /** Done, with an optional note. */
    data class Done(val note: String = "") : StepStatus("Done")

    /** Left out. */
    object Skipped : StepStatus("Skipped")
}
