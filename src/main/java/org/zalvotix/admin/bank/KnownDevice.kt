package org.zalvotix.admin.bank

// A known device key: fingerprint, name, who holds it and where it came from.
class KnownDevice(val fp: String, val name: String, val who: String,
                  val owner: Boolean, val source: String)
