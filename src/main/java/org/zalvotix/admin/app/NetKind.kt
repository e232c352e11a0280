package org.zalvotix.admin.app

// What a NetRow is about.
enum class NetKind { SERVER }
