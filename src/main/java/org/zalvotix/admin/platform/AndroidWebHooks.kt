/*
 * Global slots for platform handlers, each null until assigned elsewhere: media permission
 * prompts, file chooser requests and downloads.
 */
package org.zalvotix.admin.platform

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

object AndroidWebHooks {
    /**
     * The handler reports the grant through onResult.
     */
    var askMedia: ((permissions: Array<String>, onResult: (granted: Boolean) -> Unit) -> Unit)? = null
    var chooseFile: ((callback: ValueCallback<Array<Uri>?>, params: WebChromeClient.FileChooserParams) -> Boolean)? = null
    var download: ((destToken: String, url: String, contentDisposition: String, mimeType: String, jar: String) -> Unit)? = null
}
