package org.zalvotix.admin.ui
