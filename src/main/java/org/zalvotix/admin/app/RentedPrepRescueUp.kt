/*
 * True when the target's IP answers on port 22, with a 2500 timeout.
 */
package org.zalvotix.admin.app

fun rentedPrepRescueUp(prep: RentedPrep, target: RentedPrep.Target): Boolean = prep.controller.p.net.tcpOpen(target.ip, 22, 2500)
