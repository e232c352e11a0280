package org.zalvotix.admin.health

/** What an app's containers use, each said in words: processor, memory and network. */
class ContainerStats(val cpu: String, val memory: String, val network: String)
