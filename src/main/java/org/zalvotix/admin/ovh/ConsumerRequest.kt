package org.zalvotix.admin.ovh

/**
 * A pending consumer key: the user opens [validationUrl] and signs in, and
 * OVH validates [consumerKey].
 */
class ConsumerRequest(val consumerKey: String, val validationUrl: String)
