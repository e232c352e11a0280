package org.zalvotix.admin.api

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A button that runs a command on a server.
 *
 * The command is deliberately plain text, checked here only for being
 * non-blank, bounded in length and free of control characters.
 */
class ExtAction(

    val id: String,
    val label: String,
    val command: String,
    val icon: ImageVector? = null,
    val danger: ExtDanger = ExtDanger.CHANGE,
    /**
     * An about line explaining what the action does; the command itself
     * is shown as well.
     */
    val about: String = "",
    /**
     * Whether the output of the run is worth showing.
     */
    val showsOutput: Boolean = false,

    val appliesTo: (EditionServer) -> Boolean = { true },
    /**
     * Filters whether the button shows for a server at all.
     */
    val visibleFor: (EditionServer) -> Boolean = { true },
) {
    // Each require throws IllegalArgumentException naming the action id, so a bad action fails
    // when it is built rather than when it runs.
    init {
        checkId("action", id)
        // Labels allow no control characters at all, not even the newline that about and command
        // accept below.
        require(label.isNotBlank() && label.length <= MAX_LABEL && label.none { it.isISOControl() }) {
            "action '$id' needs a label of 1 to $MAX_LABEL plain characters"
        }
        // The about line may hold newlines, but no other control characters.
        require(about.isEmpty() || (about.length <= 300 && about.all { !it.isISOControl() || it == '\n' })) {
            "action '$id' has a bad about text"
        }
        // The command must be plain text: no NUL and no control characters
        // other than newline and tab.
        require(command.isNotBlank() && command.length <= MAX_COMMAND &&
            command.none { it.code == 0 || (it.isISOControl() && it != '\n' && it != '\t') }) {
            "action '$id' needs a command of plain text (up to $MAX_COMMAND characters)"
        }
    }

    companion object {
        /** Upper limit of one action command. */
        const val MAX_COMMAND = 2000
        /**
         * A 40-character label passes and 41 fails; the about limit of 300 is written inline, not
         * as a constant.
         */
        const val MAX_LABEL = 40
    }
}
