package org.zalvotix.admin.alphavps

/** One radio option of the order form: its field name, its value and its label. */
data class AvOption(val name: String, val value: String, val label: String)
