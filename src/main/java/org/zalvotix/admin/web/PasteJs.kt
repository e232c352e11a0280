package org.zalvotix.admin.web

import kotlinx.serialization.json.JsonPrimitive

// Paste into whatever field has focus. `insertText` is tried first, since it is what a real keystroke
// produces; otherwise the value is written through the element's own setter and input and change
// events are fired. The script returns false when nothing focused can take the text.
object PasteJs {
    fun script(text: String): String {
        // The JSON form is a quoted, escaped JavaScript string. U+2028 and U+2029 are escaped as
        // well, since older engines end a string literal at them.
        val literal = JsonPrimitive(text).toString()
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        // With no focus, or focus on body, there is no field. Inputs without a selection get the
        // text appended, and the caret lands after the paste.
        return "(function(t){var e=document.activeElement;if(!e||e===document.body)return false;" +
            "try{if(document.execCommand('insertText',false,t))return true}catch(x){}" +
            "if('value' in e){" +
            "var a=e.selectionStart==null?e.value.length:e.selectionStart,z=e.selectionEnd==null?e.value.length:e.selectionEnd;" +
            "var d=Object.getOwnPropertyDescriptor(Object.getPrototypeOf(e),'value');" +
            "var v=e.value.slice(0,a)+t+e.value.slice(z);" +
            "if(d&&d.set)d.set.call(e,v);else e.value=v;" +
            "try{e.setSelectionRange(a+t.length,a+t.length)}catch(x){}" +
            "e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));return true}" +
            "return false})($literal)"
    }
}
