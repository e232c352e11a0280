package org.zalvotix.vault.ui

/**
 * Where the app is on the add-an-item path.
 */
enum class AddStep { FORM, WAITING, CHECK }
