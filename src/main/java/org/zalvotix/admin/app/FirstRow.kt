/*
 * One step row holding a title, a detail line, a progress mark and optional action text.
 */
package org.zalvotix.admin.app

data class FirstRow(
    val step: FirstStep,
    val title: String,
    val line: String,
    val mark: FirstMark,
    val action: String? = null,
)
