package org.zalvotix.admin.provider

/** The result of a purchase: the order id, and the payment URL a human must
 *  complete. */
class Purchase(val orderId: String?, val payUrl: String?)
