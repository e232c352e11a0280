package org.zalvotix.admin.api

// Where LibreVault stands for this app: not installed / not allowed / locked / ready.
enum class EditionVault { NOT_INSTALLED, NOT_ALLOWED, LOCKED, READY }
