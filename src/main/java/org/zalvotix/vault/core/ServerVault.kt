package org.zalvotix.vault.core

const val DEFAULT_ITERATIONS = 600_000

const val ACCOUNT_ITERATIONS = 600_100

const val DEFAULT_EMAIL = ""
