package util

import android.util.Patterns

/** Checks of the text that the forms send. */
object PasswordValidator {
    fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()

    fun isValidEmail(text: String?): Boolean = !text.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches()

    fun isValidPassword(text: String?, min: Int, max: Int): Boolean = text != null && text.length in min..max

    /** True when the text is exactly [length] digits, such as a 7-digit zip code. */
    fun isValidDigits(text: String?, length: Int): Boolean = text != null && text.length == length && text.all { it in '0'..'9' }
}
