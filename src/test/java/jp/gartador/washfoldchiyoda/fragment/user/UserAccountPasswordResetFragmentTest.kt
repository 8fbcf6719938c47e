/*
 * Tests for the password reset screen. input takes the first EditText inside a layout, and shown
 * requires that exactly one view holds the text and that it is visible. A matching email and zip
 * lead to the completion screen. Errors are checked one field at a time, and the radio buttons
 * switch between the zip and birthday sections. When no member matches, the server's message
 * appears in a dialog, and after leaving and coming back exactly one more such dialog appears.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.app.DatePickerDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.dialogsWith
import jp.gartador.washfoldchiyoda.findText
import jp.gartador.washfoldchiyoda.leaveAndComeBack
import jp.gartador.washfoldchiyoda.openMenu
import jp.gartador.washfoldchiyoda.screen
import jp.gartador.washfoldchiyoda.settle
import jp.gartador.washfoldchiyoda.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import util.SettingsStore

@RunWith(RobolectricTestRunner::class)
class UserAccountPasswordResetFragmentTest {
    /**
     * first throws if the layout has no EditText child.
     */
    private fun View.input(layout: Int) = findViewById<ViewGroup>(layout).children.first { it is EditText } as EditText

    /**
     * single throws when the text appears zero times or more than once.
     */
    private fun View.shown(text: String) = findText(text).single().visibility == View.VISIBLE

    @Test
    fun aMatchingMemberGetsTheCompletionScreen() {
        val activity = signedUpApp()
        val view = activity.openMenu("Reset password").requireView()
        view.input(R.id.password_reset_email_input_linearLayout).setText(SettingsStore.getInstance(activity).getString("email"))
        view.input(R.id.zip_code_input_text_linearLayout).setText("1010051")
        view.findViewById<View>(R.id.do_send_button).performClick()
        waitFor("completion") { activity.screen() is UserAccountCompleteFragment }
        // "Reset email sent" is the text of completion type 2.
        assertEquals(1, activity.screen()!!.requireView().findText("Reset email sent").size)
    }

    @Test
    fun eachCheckShowsItsErrorAndAMismatchShowsTheServersMessage() {
        val activity = signedUpApp()
        val view = activity.openMenu("Reset password").requireView()
        val email = view.input(R.id.password_reset_email_input_linearLayout)
        val send = view.findViewById<View>(R.id.do_send_button)
        email.setText("not-an-email")
        view.input(R.id.zip_code_input_text_linearLayout).setText("123")
        send.performClick()
        // The bad email is reported while the zip is also bad.
        assertTrue(view.shown("Please enter a valid email address."))
        email.setText(SettingsStore.getInstance(activity).getString("email"))
        send.performClick()
        // With the email fixed, the three-digit zip error shows next.
        assertTrue(view.shown("Please enter a 7-digit postcode."))

        view.findViewById<View>(R.id.date_of_birth_radioButton).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.zip_code_expandableView).visibility)
        // The date-of-birth radio hides the zip section and shows the birthday one.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.date_of_birth_expandableView).visibility)
        send.performClick()
        assertTrue(view.shown("Please enter your date of birth."))
        view.input(R.id.date_of_birth_input_text_linearLayout).performClick()
        // The picker opens on today, which no member signed up with.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        waitFor("birthday") { view.input(R.id.date_of_birth_input_text_linearLayout).text.isNotEmpty() }
        // Sends the member's email with a birthday no member has.
        send.performClick()
        // The date picker is an AlertDialog too, so the wait is for a dialog other than it.
        waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is DatePickerDialog } }
        val refusal = "No member matches that email and zip code / birthday."
        assertEquals(refusal, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // Back from another screen, the next refusal shows one dialog, and the last one none again.
        activity.leaveAndComeBack()
        val again = activity.screen()!!.requireView()
        // Copies the email from the old screen's field into the new screen.
        again.input(R.id.password_reset_email_input_linearLayout).setText(email.text)
        // A zip no member has, so the server refuses again.
        again.input(R.id.zip_code_input_text_linearLayout).setText("9999999")
        again.findViewById<View>(R.id.do_send_button).performClick()
        waitFor("second refusal") { dialogsWith(refusal) > 1 }
        // Gives any extra dialog time to appear before the exact count is checked.
        settle(100)
        // Two in total: the first refusal's dialog and one for the new refusal.
        assertEquals(2, dialogsWith(refusal))
    }
}
