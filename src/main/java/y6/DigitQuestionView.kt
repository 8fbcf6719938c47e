package y6

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import g7.Question
import jp.gartador.washfoldchiyoda.fragment.user.QuestionFormController

/** A question answered with a number; only digits are valid. */
class DigitQuestionView(
    context: Context,
    rootFragment: Fragment,
    rootView: LinearLayout,
    question: Question,
    listener: QuestionFormController.Listener?,
) : FreeWordQuestionView(context, rootFragment, rootView, question, listener) {
    override fun createInput(): View = super.createInput().also { editText.inputType = InputType.TYPE_CLASS_NUMBER }

    override fun isValid(): Boolean = super.isValid() && values().all { it.matches(Regex("[0-9]+")) }
}
