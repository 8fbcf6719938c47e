/*
 * Robolectric tests of the member questionnaire in sign-up mode and edit mode, and of the
 * QuestionFormController behind it. The helpers find the form's EditTexts in order and its choices
 * by their text, and answerAll answers the five questions in the order the settings give them. The
 * sign-up tests check that Next stores the answers as JSON in the activity's registerData and that
 * Skip clears them. The edit tests sign up first, save answers, reopen the screen to see them
 * loaded back, and check that a refused token ends on the login error. The last test builds the
 * controller on a bare LinearLayout to check its validation and change reports.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import g7.QuestionAdapter
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.dialogsWith
import jp.gartador.washfoldchiyoda.findText
import jp.gartador.washfoldchiyoda.leaveAndComeBack
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserRegistrationViewModel
import jp.gartador.washfoldchiyoda.openMenu
import jp.gartador.washfoldchiyoda.screen
import jp.gartador.washfoldchiyoda.settle
import jp.gartador.washfoldchiyoda.startApp
import jp.gartador.washfoldchiyoda.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import util.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class UserInfoEditFragmentTest {
    /**
     * Runs pending main-looper tasks so that clicks and loads take effect before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The text fields below [root] in question order: free word, date, digit. */
    private fun fields(root: View) = root.findViewById<LinearLayout>(R.id.contents_linearLayout).children.filterIsInstance<EditText>().toList()

    /**
     * Idles after the click, so any navigation or dialog the click starts has already happened
     * when this returns.
     */
    private fun Fragment.click(id: Int) {
        requireView().findViewById<Button>(id).performClick()
        idle()
    }

    /**
     * single() throws if no view, or more than one view, shows the text, so choice labels must be
     * unique within the form.
     */
    private fun choice(root: View, text: String) = root.findText(text).single() as CompoundButton

    /** Answers each of the settings' five questions. */
    private fun answerAll(root: View) {
        // The order follows q1 to q5 in the settings: free word, single choice, multiple choice,
        // date and digits. This matches the JSON checked in the first test.
        fields(root)[0].setText("Shirts")
        choice(root, "Every week").performClick()
        choice(root, "Delivery").performClick()
        fields(root)[1].setText("2020/4/1")
        fields(root)[2].setText("3")
    }

    private fun signUp(activity: RootActivityImpl) {
        val model = UserRegistrationViewModel.Factory(activity).create(UserRegistrationViewModel::class.java)
        // The email differs on each call because it includes System.nanoTime.
        model.register(activity.container_app_id, "", "q${System.nanoTime()}@example.com", "Passw0rd1", "1", "1990/1/1", "1010051", "1.0", "android", null, null)
        waitFor("sign-up") { model.eventFlow.value == CardEvent.Completed }
    }

    @Test
    fun signUpMode_nextSavesAnswers_skipDropsThem() {
        val activity = startApp()
        val form = activity.openMenu("Sign up")
        // Next with nothing answered leaves the same form on screen, because the required question
        // is empty.
        form.click(R.id.next_button)
        assertSame(form, activity.screen())
        answerAll(form.requireView())
        form.click(R.id.next_button)
        assertTrue(activity.screen() is FavoriteShopFragment)
        // Each question id maps to its answer. q3 is an array because it holds choices, and
        // org.json escapes the date's slashes as \/.
        assertEquals("""{"answer":{"q1":"Shirts","q2":"Every week","q3":["Delivery"],"q4":"2020\/4\/1","q5":"3"}}""", activity.registerData.answer)

        // Back returns to the same form instance, whose fields still hold the answers, so q5 reads
        // 3.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("3", fields(form.requireView())[2].text.toString())
        // Skip sets answerSkipped and leaves answer null even though every field is filled, then
        // moves on to FavoriteShopFragment.
        form.click(R.id.skip_button)
        assertTrue(activity.registerData.answerSkipped && activity.registerData.answer == null)
        assertTrue(activity.screen() is FavoriteShopFragment)
    }

    @Test
    fun editMode_updatesAnswersAndLoadsThemBack() {
        val activity = startApp()
        signUp(activity)
        val form = activity.openMenu("Member info") as UserInfoEditFragment
        // Back from another screen, the new view gets its own keyboard spacer, and one update one dialog.
        form.onKeyboardHeightChanged(300, 1)
        activity.leaveAndComeBack()
        form.onKeyboardHeightChanged(300, 1)
        // Exactly one child is 300 high, so the second call added a spacer only to the view
        // created after coming back.
        assertEquals(1, form.requireView().findViewById<ViewGroup>(R.id.info_constraintLayout).children.count { it.layoutParams.height == 300 })
        // The form is filled only after the loading view hides, that is, once the saved answers
        // have finished loading.
        waitFor("answers") { activity.findViewById<View>(R.id.loading_view).visibility == View.GONE }
        answerAll(form.requireView())
        form.click(R.id.do_register_button)
        waitFor("update") { ShadowAlertDialog.getLatestAlertDialog() != null }
        settle(100)
        // Counting after a 100 ms settle would also catch a second update dialog.
        assertEquals(1, dialogsWith("Your information has been updated."))
        form.click(R.id.back_button)

        // Reopening from the menu builds a new view, whose fields can only come from the saved
        // answers.
        val root = activity.openMenu("Member info").requireView()
        waitFor("saved answers") { fields(root)[0].text.toString() == "Shirts" }
        assertTrue(choice(root, "Every week").isChecked && choice(root, "Delivery").isChecked)
        assertEquals(listOf("Shirts", "2020/4/1", "3"), fields(root).map { it.text.toString() })
    }

    @Test
    fun editMode_refusedTokenShowsLoginErrorAndGoesBack() {
        val activity = startApp()
        signUp(activity)
        // Replacing the stored auth token makes the answer load fail with 403.
        PreferenceStore.getInstance(activity).setAuthToken(activity.container_app_id, "expired")
        activity.openMenu("Member info")
        waitFor("403") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Your login has expired. Please log in again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(activity.screen())
    }

    @Test
    fun questionRules_requiredNeedAnAnswer_digitsOnlyDigits_changesReported() {
        val activity = startApp()
        // A bare layout with the contents id. fields() finds it once it is wrapped below.
        val root = LinearLayout(activity).apply { id = R.id.contents_linearLayout }
        var changes = 0
        // The sign-up screen's fragment is the host, and the questions come from registerData. The
        // !! assumes that the startup settings are loaded.
        val form = QuestionFormController(activity, activity.openMenu("Sign up"), root, QuestionAdapter(activity.registerData.getUserQuestion()!!.getQuestions()))
        form.setListener(object : QuestionFormController.Listener {
            override fun onCompleted() { changes++ }
        })
        form.buildViews()
        val wrapper = LinearLayout(activity).apply { addView(root) }
        // buildViews may already report changes, so built marks the baseline and only later edits
        // are counted.
        val built = changes
        assertEquals("What do you wash with us most? (required)", (root.getChildAt(0) as TextView).text)
        // Child 6 is the label of the date question, placed after the views of the first three
        // questions.
        assertEquals("When did you first visit?", (root.getChildAt(6) as TextView).text)

        fields(wrapper)[0].setText("Shirts")
        // The form stays invalid until Every week is chosen, so the frequency question is also
        // required.
        assertFalse(form.isAllValid())
        choice(wrapper, "Every week").performClick()
        assertTrue(form.isAllValid())
        // The digit question rejects "1a" and accepts "12".
        fields(wrapper)[2].setText("1a")
        assertFalse(form.isAllValid())
        fields(wrapper)[2].setText("12")
        assertTrue(form.isAllValid())
        // Four edits came after the build (Shirts, Every week, 1a and 12), and each one reported a
        // change, including the invalid one.
        assertEquals(built + 4, changes)
    }
}
