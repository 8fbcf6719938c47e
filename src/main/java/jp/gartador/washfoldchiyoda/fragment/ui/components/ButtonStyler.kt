/*
 * Gathers the forms' shared colours and builds their buttons and fields. The colour getters return
 * two fixed "#RRGGBB" strings, whatever the context, for the choice cells' setColors. Every field
 * factory goes through field(), which makes a single-line PasswordInputField with the given input
 * type and an optional length limit; some factories then change its focus, hint or line mode.
 */
package jp.gartador.washfoldchiyoda.fragment.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.widget.Button
import util.Dimens

/** The app's look of active buttons and choice cells, and the factories of its form fields. */
object ButtonStyler {
    private const val ACCENT = "#1565C0"
    private const val FRAME = "#9E9E9E"

    /** The look of a button that can be pressed: white text on the accent colour. */
    fun applyStyle(context: Context, button: Button) {
        // A new drawable is made on each call, so buttons never share one background whose state
        // could change under another.
        button.background = GradientDrawable().apply {
            cornerRadius = Dimens.dpToPx(context, 24f).toFloat()
            setColor(Color.parseColor(ACCENT))
        }
        button.setTextColor(Color.WHITE)
    }

    /** The frame colour of a choice that is not chosen. */
    fun radioButtonBackground(context: Context): String = FRAME

    /** The colour of a chosen choice. */
    fun radioButtonTextColors(context: Context): String = ACCENT

    /**
     * The same frame colour that radioButtonBackground returns.
     */
    fun normalColor(context: Context): String = FRAME

    fun highlightColor(context: Context): String = ACCENT

    /** A one-line text field; a kana field takes the reading of a name. */
    fun createTextField(context: Context, maxLength: Int, isKana: Boolean): PasswordInputField =
        field(context, if (isKana) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PHONETIC else InputType.TYPE_CLASS_TEXT, maxLength)

    /** A password field. */
    fun createInputField(context: Context): PasswordInputField =
        field(context, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 20)

    /**
     * A field whose value a picker sets, such as a date: it shows [hint] while empty, takes the
     * keyboard's focus only when [focusable], and keeps its text on one line unless [multiline].
     */
    fun createInputField(context: Context, hint: String, focusable: Boolean, multiline: Boolean): PasswordInputField =
        field(context, InputType.TYPE_NULL, 0).apply {
            // The field is built as TYPE_NULL with no length filter, so the soft keyboard does not
            // type into it and the picker fills it. isSingleLine is set after field() has made the
            // field single-line, so multiline undoes that.
            this.hint = hint
            isFocusable = focusable
            isSingleLine = !multiline
        }

    fun createEmailInputField(context: Context): PasswordInputField =
        field(context, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 256)

    /** Seven digits, without a hyphen. */
    fun createZipCodeField(context: Context): PasswordInputField = field(context, InputType.TYPE_CLASS_NUMBER, 7)

    /** A field filled from a list that opens on a click. */
    fun createSelectField(context: Context, readOnly: Boolean): PasswordInputField =
        field(context, InputType.TYPE_NULL, 0).apply { isFocusable = !readOnly }

    fun createTelField(context: Context, maxLength: Int): PasswordInputField = field(context, InputType.TYPE_CLASS_PHONE, maxLength)

    /**
     * A maxLength of 0 or less adds no limit, as for the picker and select fields that pass 0.
     * Assigning filters replaces any filters set before.
     */
    private fun field(context: Context, type: Int, maxLength: Int) = PasswordInputField(context).apply {
        isSingleLine = true
        inputType = type
        if (maxLength > 0) filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }
}
