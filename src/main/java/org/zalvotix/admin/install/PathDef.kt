/*
 * Ties a path id to its ordered pages and a progress-display flag.
 */
package org.zalvotix.admin.install

class PathDef(
    val id: PathId,
    val pages: List<Page>,
    val showProgress: Boolean = true,
)
