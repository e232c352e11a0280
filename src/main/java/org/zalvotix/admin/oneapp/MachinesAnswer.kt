package org.zalvotix.admin.oneapp

/** The answer of a machines call: status code plus body. */
class MachinesAnswer(val status: Int, val body: String)
