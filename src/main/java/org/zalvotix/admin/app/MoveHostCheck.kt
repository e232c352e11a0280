package org.zalvotix.admin.app

/** What the new server came up with, before you point anything at it. */
internal class MoveHostCheck(
    val known: Boolean,
    val problems: List<AppVerdict>,
    val mail: HostMail?,
) {
    /** True when the outbound, reverse lookup or list checks for mail show a problem. */
    val mailProblem: Boolean
        get() = mail?.let { listOf(it.outbound.look, it.ptr.look, it.lists.look).any { l -> l == HostLook.PROBLEM } } ?: false
    /**
     * An unknown result is never clean, even when no problems are listed.
     */
    val clean: Boolean get() = known && problems.isEmpty() && !mailProblem
}
