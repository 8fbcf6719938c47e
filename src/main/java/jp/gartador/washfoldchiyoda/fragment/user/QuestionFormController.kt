/*
 * Builds one question view per supported question in the adapter, chooses its class by question
 * type, and then checks, collects and restores answers through those views. The colors and
 * listener are handed to each view's constructor when it is built. So setColors and setListener
 * take effect only if called before buildViews. Every other method works only over the views that
 * buildViews created.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.content.Context
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import g7.AnswerData
import g7.QuestionAdapter
import g7.QuestionView
import org.json.JSONArray
import org.json.JSONObject
import x6.QuestionType
import y6.DateQuestionView
import y6.DigitQuestionView
import y6.FreeWordQuestionView
import y6.MultipleSelectQuestionView
import y6.SingleSelectQuestionView

class QuestionFormController(
    private val context: Context,
    private val rootFragment: Fragment,
    private val rootView: LinearLayout,
    private var form: QuestionAdapter?
) {
    /**
     * Filled only by buildViews, in question order; validation, collection and restoring all go
     * through this list.
     */
    private val questionViews = ArrayList<QuestionView>()
    private var colors: CheckBocColors? = null
    private var listener: Listener? = null

    // A form without any question views counts as not valid
    fun isAllValid(): Boolean {
        return questionViews.isNotEmpty() && questionViews.all { it.isValid() }
    }

    fun buildViews() {
        val questions = form?.questions ?: return
        questions.indices.forEach { i ->
            val question = questions[i]
            // A type that matches none of the listed QuestionType values gives null, and that
            // question is skipped. Only the two select views receive the colors.
            val questionView: QuestionView? = when (question.type) {
                QuestionType.FREE_WORD.value -> FreeWordQuestionView(context, rootFragment, rootView, question, listener)
                QuestionType.SINGLE_SELECT.value -> SingleSelectQuestionView(context, rootFragment, rootView, question, listener, colors)
                QuestionType.MULTIPLE_SELECT.value -> MultipleSelectQuestionView(context, rootFragment, rootView, question, listener, colors)
                QuestionType.DATE.value -> DateQuestionView(context, rootFragment, rootView, question, listener)
                QuestionType.DIGIT.value -> DigitQuestionView(context, rootFragment, rootView, question, listener)
                else -> null
            }
            if (questionView != null) {
                // setup runs before the view is added, so later calls only reach views that are
                // already set up.
                questionView.setup()
                questionViews.add(questionView)
            }
        }
    }

    fun collectAnswers(sendJson: JSONObject, saveJson: JSONArray) {
        // Each view writes its own answer into both outputs, in the order the views were built.
        questionViews.forEach {
            it.collect(sendJson, saveJson)
        }
    }

    fun setColors(colors: CheckBocColors?) {
        this.colors = colors
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Answers are matched to views by questionId. A null answerData or answers list changes
     * nothing, and if two answers share an id, both are applied and the later one wins.
     */
    fun applyAnswers(answerData: AnswerData?) {
        questionViews.forEach { questionView ->
            answerData?.answers?.forEach { answer ->
                if (questionView.questionId == answer.questionId) {
                    questionView.applyAnswer(answer)
                }
            }
        }
    }

    interface Listener {
        fun onCompleted()
    }

    data class CheckBocColors(val unchecked: String, val checked: String, val check: String)

}
