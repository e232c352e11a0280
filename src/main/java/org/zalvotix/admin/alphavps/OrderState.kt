package org.zalvotix.admin.alphavps

/** The order form as the page script reads it back after filling it in. */
data class OrderState(
    val onForm: Boolean,
    val label: String,
    val os: String,
    val place: String,
    val cycle: String,
    val osFound: Boolean,
    val placeFound: Boolean,
    val cartItems: Int = 0,
)
