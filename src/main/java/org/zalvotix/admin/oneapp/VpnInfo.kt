package org.zalvotix.admin.oneapp

// VPN state reported by the unit: whether it is available, whether a device can be made,
// and the devices.
class VpnInfo(val available: Boolean, val canMake: Boolean, val devices: List<String>)
