package org.zalvotix.admin.ui

// Sizing constants for the header box: its corner radius and its size.

const val HeaderBoxSize = 44
/**
 * Below half of HeaderBoxSize (22), so the box stays a rounded square.
 */
const val HeaderBoxCorner = 12f
