package org.zalvotix.admin.health

/** Facts about a plain host beyond the health doc: failure counts per source IP, the SSH keys, the listening ports
 *  and the CrowdSec state. */
class PlainFacts(
  val failedAvailable: Boolean,
  val failedByIp: List<Pair<String, Int>>,      // source IP with its failure count
  val keys: List<PlainKey>, val keysReadable: Boolean,
  val ports: List<PlainPort>,
  val crowdsecRunning: Boolean, val crowdsecDecisions: Int, val crowdsecAlerts: Int,
)
