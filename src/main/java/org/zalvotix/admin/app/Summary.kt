package org.zalvotix.admin.app

/** A headline sentence: how many are set up, need attention and wait on the user. */
class Summary(val done: Int, val total: Int, val attention: Int, val waiting: Int) {
    val text: String
        get() {
            val s = buildString { append("$done of $total set up") }
            // With done=3, total=5, attention=1 and waiting=2 this gives "3 of 5 set up · 1 needs
            // attention · 2 waiting on you".
            var s2 = if (attention > 0) "$s · ${if (attention == 1) "1 needs attention" else "$attention need attention"}" else s
            if (waiting > 0) s2 += " · " + "$waiting waiting on you"
            return s2
        }
}
