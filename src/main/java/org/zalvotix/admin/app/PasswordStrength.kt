package org.zalvotix.admin.app

/**
 * How strong a password is, judged by length plus variety (lower, upper,
 * digit, symbol). The words say what to do when it is too weak.
 */
object PasswordStrength {
    enum class Strength(val words: String) {
        TOO_SHORT("Too short. Use at least 8 characters, 12 or more is better."),
        WEAK("Weak. Try a longer password, or a few random words."),
        OKAY("Okay. A few random words makes it stronger."),
        STRONG("Strong."),
    }

    fun of(pw: String): Strength {
        val classes = listOf(
            pw.any { it.isLowerCase() }, pw.any { it.isUpperCase() },
            pw.any { it.isDigit() }, pw.any { !it.isLetterOrDigit() },
        ).count { it }
        return when {
            pw.length < 8 -> Strength.TOO_SHORT
            // For example, "password1" (9 chars, 2 classes) is WEAK.
            pw.length < 12 && classes < 3 -> Strength.WEAK
            // For example, "Passw0rd" (8 chars, 3 classes) is OKAY, and "abcdefghijklmnop" (16
            // chars, 1 class) is STRONG.
            pw.length < 16 && (pw.length < 12 || classes < 3) -> Strength.OKAY
            else -> Strength.STRONG
        }
    }
}
