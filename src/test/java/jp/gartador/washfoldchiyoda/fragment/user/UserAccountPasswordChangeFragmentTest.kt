/*
 * Tests for the password change screen on a freshly signed-up member whose password is
 * "password1". fill types into the fields by hint and presses register. errorsIn counts visible
 * copies of a message inside one layout, so an error under the current password is told apart from
 * the same text under the new password. The cases cover a change that succeeds, the local checks
 * that send nothing, a refused token, and the flow for login statuses 110 and 120, where the
 * screen opens with arguments instead of from the menu.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.content.DialogInterface
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import api.MemberApiClient
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.dialogsWith
import jp.gartador.washfoldchiyoda.findText
import jp.gartador.washfoldchiyoda.leaveAndComeBack
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserAccountViewModel
import jp.gartador.washfoldchiyoda.openMenu
import jp.gartador.washfoldchiyoda.screen
import jp.gartador.washfoldchiyoda.waitFor
import kotlinx.coroutines.runBlocking
import model.LoginData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import util.PreferenceStore
import util.SettingsStore

@RunWith(RobolectricTestRunner::class)
class UserAccountPasswordChangeFragmentTest {
    /**
     * A null current password leaves that field untouched, as in the login-status flow.
     */
    private fun View.fill(current: String?, new: String, confirm: String) {
        current?.let { field("Current password").setText(it) }
        field("New password").setText(new)
        field("New password (again)").setText(confirm)
        findViewById<View>(R.id.do_register_button).performClick()
    }

    /**
     * Only VISIBLE views count, so hidden error views in the layout are not mistaken for shown
     * errors.
     */
    private fun View.errorsIn(layout: Int, text: String) = findViewById<View>(layout).findText(text).filter { it.visibility == View.VISIBLE }

    @Test
    fun changesThePasswordAndShowsTheCompletionInPlace() {
        val activity = signedUpApp()
        val view = activity.openMenu("Change password").requireView()
        assertTrue(view.field("New password").transformationMethod is PasswordTransformationMethod)
        view.fill("password1", "password22", "password22")
        waitFor("completion") { view.findText("Your password has been changed.").isNotEmpty() }
        // The stored password under this app's key now holds the new one.
        assertEquals("password22", PreferenceStore.getInstance(activity).loadString(UserAccountViewModel.passwordKey(activity.container_app_id)))
        view.findViewById<View>(R.id.do_action_button).performClick()
        waitFor("home") { activity.screen() == null }
    }

    @Test
    fun eachCheckShowsItsErrorAndSendsNothing() {
        val activity = signedUpApp()
        val screen = activity.openMenu("Change password")
        val view = screen.requireView()
        val current = R.id.current_email_or_password_input_linearLayout
        val new = R.id.password_change_new_email_input_linearLayout
        view.field("New password").setText("password22")
        // With only the new password typed, register is not clickable.
        assertFalse(view.findViewById<View>(R.id.do_register_button).isClickable)
        // "pass1" fails the password rule and is reported under the current password block.
        view.fill("pass1", "password22", "password22")
        assertEquals(1, view.errorsIn(current, "Please enter a valid password.").size)
        // A well-formed current password that differs from the stored "password1" gives a mismatch
        // under the current block.
        view.fill("password9", "password22", "password22")
        assertEquals(1, view.errorsIn(current, "The passwords do not match.").size)
        view.fill("password1", "password22", "password23")
        assertEquals(0, view.errorsIn(current, "The passwords do not match.").size)
        // A confirmation that differs from the new password gives its mismatch under the new block
        // only.
        assertEquals(1, view.errorsIn(new, "The passwords do not match.").size)
        // An Idle event shows that none of the three attempts reached the server.
        assertEquals(CardEvent.Idle, ViewModelProvider(screen)[UserAccountViewModel::class.java].events().value)
    }

    @Test
    fun aRefusedTokenShowsTheLoginDialogWhoseOkGoesBack() {
        val activity = signedUpApp()
        // Replaces the stored auth token with "x" so the server refuses the change.
        PreferenceStore.getInstance(activity).setAuthToken(activity.container_app_id, "x")
        // Back from another screen, the refusal shows one dialog.
        activity.openMenu("Change password")
        activity.leaveAndComeBack()
        activity.screen()!!.requireView().fill("password1", "password22", "password22")
        waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Your login has expired. Please log in again.", shadowOf(dialog).message)
        // Exactly one dialog with this message, even after leaving and coming back.
        assertEquals(1, dialogsWith("Your login has expired. Please log in again."))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("home") { activity.screen() == null }
    }

    @Test
    fun loginStatuses110And120ChangeOrResetAndOpenTheCompletionScreen() {
        val activity = signedUpApp()
        val appId = activity.container_app_id
        val userId = RootActivityImpl.user_data.user_ID
        val token = PreferenceStore.getInstance(activity).getAuthToken(appId)
        val email = SettingsStore.getInstance(activity).getString("email")
        // Requests a reset straight from the server with the member's email and zip to get the
        // onetime_token that status 120 needs.
        val reset = runBlocking { MemberApiClient.send("POST", "password/reset", JSONObject(mapOf("app_id" to appId, "email" to email, "zip_code" to "1010051"))) }
        // Status 110 carries the member's user id and auth token; status 120 carries only the
        // one-time token.
        val logins = listOf(LoginData(110, userId, token), LoginData(120, onetimeToken = reset.body.getString("onetime_token")))
        for ((index, login) in logins.withIndex()) {
            val fragment = UserAccountPasswordChangeFragment().apply {
                // OLD_PASSWORD supplies the current password, so fill passes null for that field.
                arguments = bundleOf("CHANGING_PASSWORD_REQUIREMENT" to true, "LOGIN_DATA" to login, "OLD_PASSWORD" to "password1")
            }
            activity.openFromMenu(fragment)
            // The form is ready once the member's email appears exactly once.
            waitFor("form") { fragment.view?.findText(email!!)?.size == 1 }
            // Each round sets its own password: password30, then password31.
            fragment.requireView().fill(null, "password3$index", "password3$index")
            waitFor("completion $index") { activity.screen() is UserAccountCompleteFragment }
            val complete = activity.screen()!!
            // Both statuses end on completion type 1.
            assertEquals(1, complete.requireArguments().getInt("COMPLETE_TYPE"))
            complete.requireView().findViewById<View>(R.id.do_action_button).performClick()
            waitFor("home") { activity.screen() == null }
        }
    }
}
