package org.zalvotix.admin.ovh

/** One bill: id, date and amount. */
class OvhBill(val id: String, val date: String?, val amount: String?) {
}
