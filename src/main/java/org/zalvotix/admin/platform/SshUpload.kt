package org.zalvotix.admin.platform

/** One file to copy to a server with [SshAccess.upload]: its file name there and its text. */
class SshUpload(val name: String, val text: String)
