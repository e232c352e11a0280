/*
 * Empty model class that kotlinx.serialization can encode and decode.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * With no properties, it encodes as an empty structure.
 */
@Serializable
class Settings
