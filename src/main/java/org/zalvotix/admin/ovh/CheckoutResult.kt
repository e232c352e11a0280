/*
 * Holds a checkout's order id and url; either may be null.
 */
package org.zalvotix.admin.ovh

class CheckoutResult(val orderId: String?, val url: String?)
