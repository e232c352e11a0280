package org.zalvotix.vault.core

/**
 * What the people directory answered: whether it was [reached], this account ([me]), the one
 * person a name [found], and the [people] asked about by address. When not reached, [why] says
 * why, and [elsewhere] tells that another server may still answer.
 */
class DirectoryAnswer(
    val reached: Boolean,
    val me: Who? = null,
    val found: Who? = null,
    val people: List<Who> = emptyList(),
    val why: String = "",
    val elsewhere: Boolean = false,
)
