package org.zalvotix.admin.app

/** Moving the server stopped; [text] says why. */
internal class MoveFailure(val text: String) : Exception(text)
