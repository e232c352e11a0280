/*
 * Three audience levels, widening from admins only to everyone.
 */
package org.zalvotix.admin.platform

enum class Audience { ADMINS, ADMINS_AND_MEMBERS_ON_PRIVATE_SERVERS, EVERYONE }
