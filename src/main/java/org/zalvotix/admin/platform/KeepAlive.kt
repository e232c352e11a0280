/*
 * In this contract, hold returns a Hold that takes text updates and can be closed.
 */
package org.zalvotix.admin.platform

interface KeepAlive{
	interface Hold {
		fun update(text: String)
		fun close()
	}
	fun hold(title: String, text: String): Hold
}
