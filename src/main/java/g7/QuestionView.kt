/*
 * Each question is built by calling setup, which adds its title and the subclass's input to
 * rootView. Every input change calls notifyChanged, which tells the listener to check the form
 * again. When the form is sent, collect reads the subclass's values and writes them in two forms:
 * one value per question for the API and the full list for saving. applyAnswer restores a list
 * saved this way into the input.
 */
package g7

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.fragment.user.QuestionFormController
import org.json.JSONArray
import org.json.JSONObject

/**
 * One question of the form: a title and an input added to rootView. Subclasses give the input
 * and its current values; validity, collection and the change callback are shared here.
 */
abstract class QuestionView(
    protected val context: Context,
    protected val rootFragment: Fragment,
    protected val rootView: LinearLayout,
    protected val question: Question,
    protected val listener: QuestionFormController.Listener?,
) {
    val questionId: Int get() = question.questionId

    /** Adds the title (with a required mark when required) and the input to rootView. */
    fun setup() {
        val title = TextView(context)
        // A required question's title comes from R.string.question_title_required formatted with
        // the title; any other question shows the title alone.
        title.text = if (question.required) context.getString(R.string.question_title_required, question.title) else question.title
        rootView.addView(title)
        // The title goes in first, so it always sits above its input.
        rootView.addView(createInput())
    }

    /** A required question needs an answer. */
    open fun isValid(): Boolean = !question.required || values().isNotEmpty()

    /** Puts the answer into sendJson as "q<id>" and appends {"questionId", "values"} to saveJson. */
    fun collect(sendJson: JSONObject, saveJson: JSONArray) {
        val values = values()
        // Unanswered questions put nothing into either JSON, so an optional blank question is
        // simply absent.
        if (values.isEmpty()) return
        // For example, question 7 answered ["A", "B"] sends "q7": "A" by default, while saveJson
        // gets {"questionId": 7, "values": ["A", "B"]}.
        sendJson.put("q$questionId", sendValue(values))
        saveJson.put(JSONObject().put("questionId", questionId).put("values", JSONArray(values)))
    }

    /**
     * Restores a saved answer into the input, taking the values list that collect saved.
     */
    abstract fun applyAnswer(answer: AnswerData.Answer)

    protected abstract fun createInput(): View

    /** The current answer; empty when nothing is answered. */
    protected abstract fun values(): List<String>

    /**
     * Only called with a non-empty list; subclasses override it to send more than the first value.
     */
    protected open fun sendValue(values: List<String>): Any = values[0]

    protected fun notifyChanged() {
        // Called on every edit; with no listener nothing happens.
        listener?.onCompleted()
    }

    /** An EditText limited to the question's maxLength (when > 0) that reports each change. */
    protected fun createEditText(): EditText {
        val editText = EditText(context)
        // LengthFilter limits both typed and pasted text to maxLength characters.
        if (question.maxLength > 0) editText.filters = arrayOf(InputFilter.LengthFilter(question.maxLength))
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Fires after every change, including each single typed character.
            override fun afterTextChanged(s: Editable?) = notifyChanged()
        })
        return editText
    }

    /**
     * Only empty text counts as no answer; text of spaces is an answer.
     */
    protected fun textValues(editText: EditText): List<String> =
        editText.text.toString().let { if (it.isEmpty()) emptyList() else listOf(it) }

    /** Tints a radio button or check box unchecked/checked from colors; the check colour is not used. */
    protected fun tint(button: CompoundButton, colors: QuestionFormController.CheckBocColors?) {
        // Without colors the button keeps its default tint.
        colors ?: return
        // The first matching state set wins, so the checked state must come before the empty
        // catch-all set; Color.parseColor throws IllegalArgumentException for a string it cannot
        // read.
        button.buttonTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Color.parseColor(colors.checked), Color.parseColor(colors.unchecked)),
        )
    }
}
