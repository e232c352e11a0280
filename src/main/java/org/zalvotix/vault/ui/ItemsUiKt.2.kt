package org.zalvotix.vault.ui
