package org.zalvotix.admin.install

/**
 * Where you are in a path: the current page, how many there are, its title, and a row per
 * page telling whether it is done.
 */
class Progress(
    val index: Int,
    val total: Int,
    val title: String,
    val done: List<Boolean>,
    /** One name per page, same order. */
    val names: List<String> = emptyList(),
)
