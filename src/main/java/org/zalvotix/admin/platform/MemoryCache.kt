package org.zalvotix.admin.platform

/** In-memory [Cache]; its contents are lost when the process ends. */
class MemoryCache : Cache {
	/**
	 * A plain HashMap: writing an existing name replaces its text.
	 */
	val map = HashMap<String, String>()
	override fun read(name: String): String? = map[name]
	override fun write(name: String, text: String) { map[name] = text }
}
