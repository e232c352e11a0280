/*
 * Wraps itemsUiContent29 as a function of two untyped arguments. It stores every other argument at
 * construction and forwards them unchanged each time it is invoked, after casting the first
 * argument to Composer? and the second to Int.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composer

internal class ItemsUiLambda29(
    private val ps: VaultModel, private val aNode: ServerView, private val iTarget: String, private val iCurrent: String, private val kAnswer: List<Any?>, private val toMenu: Boolean, private val toRequest: Boolean, private val toVia: Boolean, private val cursor: () -> Unit, private val path: (Any?, Any?, Any?) -> Unit, private val showError: () -> Unit, private val raw2: Int, private val raw3: Int, private val aCount: Int
) : (Any?, Any?) -> Any? {
    /**
     * A null first argument passes through as null, but a second argument that is null or not an
     * Int makes the cast throw.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = itemsUiContent29(
        ps, aNode, iTarget, iCurrent, kAnswer, toMenu, toRequest, toVia, cursor, path, showError,
        raw2, raw3, aCount, p1 as Composer?, p2 as Int
    )
}
