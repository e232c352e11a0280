package org.zalvotix.admin.alphavps

/** The AlphaVPS window is closed or not on AlphaVPS. */
class AvAway(message: String) : Exception(message)

/** AlphaVPS answered, but refused what was asked. */
class AvRefused(message: String) : Exception(message)

/** A person is needed in the window (to sign in or pass a check); [words] say what to do. */
class AvNeedsPerson(val words: String) : Exception(words)
