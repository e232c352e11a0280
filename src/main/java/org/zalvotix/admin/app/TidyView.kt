package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Everything this tab knows, as one value a screen can draw. */
class TidyView(
    val phase: TidyPhase,
    val core: TidyCore? = null,
    val bsState: TidyBsState = TidyBsState.NONE,
    val bs: TidyBs? = null,
    val bsServer: Server? = null,
    val source: String? = null,
    val bsMessage: String = "",
    /** 0 until set. */
    val checkedAt: Long = 0,
    val message: String = "",
) {
    /** The core's check passed and, when there is an off-site check, that
     *  one is done and passed too. */
    val safe: Boolean get() =
        core?.pass == true && when (bsState) {
            // With no off-site check, the core's pass alone decides.
            TidyBsState.NONE -> true
            // DONE still needs a bs that passed; every other state counts as not safe.
            TidyBsState.DONE -> bs?.pass == true
            else -> false
        }

    /** Whether an off-site backup server is set. */
    val withBs: Boolean get() = bsServer != null
}
