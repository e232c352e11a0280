package org.zalvotix.admin.provider

/**
 * One field a config template asks the user for.
 *
 * `key` is the internal name the value is stored under; `label` is the human name shown to
 * the user.
 *
 * `secret` marks a value that should be masked when shown.
 *
 * `aliases` are older keys the same value may have been stored under.
 *
 * `shape` is a regex the value must match before it is accepted.
 *
 * `watch` names a setting that decides whether this field is needed at all.
 *
 * `auto` means the value is never typed by the user but filled in by the program.
 */
class SecretField(
    val key: String,
    val label: String,
    val placeholder: String = "",
    val secret: Boolean = true,
    val aliases: List<String> = emptyList(),
    val shape: String? = null,
    val watch: String? = null,
    val auto: Boolean = false,
)
