package y6

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import g7.AnswerData
import g7.Question
import g7.QuestionView
import jp.gartador.washfoldchiyoda.fragment.user.QuestionFormController

/** A question answered with free text; the date and digit questions take their text field from it. */
open class FreeWordQuestionView(
    context: Context,
    rootFragment: Fragment,
    rootView: LinearLayout,
    question: Question,
    listener: QuestionFormController.Listener?,
) : QuestionView(context, rootFragment, rootView, question, listener) {
    protected lateinit var editText: EditText
        private set

    override fun createInput(): View = createEditText().also { editText = it }

    override fun values(): List<String> = textValues(editText)

    override fun applyAnswer(answer: AnswerData.Answer) {
        editText.setText(answer.values.firstOrNull() ?: "")
    }
}
