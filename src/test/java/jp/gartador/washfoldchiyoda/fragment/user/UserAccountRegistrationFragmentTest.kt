/*
 * Tests for the sign-up form, each on a fresh app created with the test instance. openForm
 * navigates to the form, field takes the first EditText in a layout, fill writes all five fields
 * with defaults, event reads the form's UserRegistrationViewModel event, and shows counts visible
 * views holding a string resource's text. A full sign-up is checked in the stores, on the server
 * profile and on the completion screen. Further tests cover field errors that send nothing, a
 * taken email, settings with no questions, and the email settings link.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import api.MemberApiClient
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.changeSettings
import jp.gartador.washfoldchiyoda.findText
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserAccountViewModel
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserRegistrationViewModel
import jp.gartador.washfoldchiyoda.screen
import jp.gartador.washfoldchiyoda.settle
import jp.gartador.washfoldchiyoda.startApp
import jp.gartador.washfoldchiyoda.waitFor
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDatePickerDialog
import util.PreferenceStore
import util.SettingsStore

@RunWith(RobolectricTestRunner::class)
class UserAccountRegistrationFragmentTest {
    /**
     * JUnit creates a new instance for each test, so each test starts its own app here.
     */
    private val activity = startApp()

    private fun openForm(): Fragment {
        activity.navigate("test", "move_user_register_confirm", null)
        settle(100)
        // The cast throws if navigation did not land on the sign-up form.
        return activity.screen() as UserAccountRegistrationFragment
    }

    private fun Fragment.field(id: Int) = requireView().findViewById<ViewGroup>(id).children.filterIsInstance<EditText>().first()

    private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /**
     * Reads the view model of that class from the fragment's own ViewModelStore.
     */
    private fun Fragment.event() = ViewModelProvider(this)[UserRegistrationViewModel::class.java].eventFlow.value

    /** Fills every field; [birthday] is what the date picker's callback writes. */
    private fun Fragment.fill(email: String, confirm: String = email, password: String = "password1", zip: String = "1010051", birthday: String = "1990/1/5") {
        field(R.id.email_input_linearLayout).setText(email)
        field(R.id.confirm_email_input_linearLayout).setText(confirm)
        field(R.id.confirm_password_input_linearLayout).setText(password)
        // Writes the birthday directly, as the picker's callback would, without opening it.
        field(R.id.date_of_birth_input_linearLayout).setText(birthday)
        field(R.id.zip_code_input_linearLayout).setText(zip)
    }

    private fun Fragment.shows(message: Int) = requireView().findText(getString(message)).count { it.visibility == View.VISIBLE }

    @Test
    fun signUpStoresTheMemberAndReachesTheCompletionScreen() {
        val form = openForm()
        val required = shadowOf(form.requireView().findViewById<ImageView>(R.id.is_required_gender_ImageView).drawable).createdFromResId
        // The gender field carries the required mark.
        assertEquals(R.drawable.form_mark_required, required)
        val email = "new${System.nanoTime()}@example.com"
        // The birthday is left empty so the picker fills it below.
        form.fill(email, birthday = "")
        form.click(R.id.male_radioButton)
        form.field(R.id.date_of_birth_input_linearLayout).performClick()
        ShadowDatePickerDialog.getLatestDialog().let { it as DatePickerDialog }.run {
            updateDate(1965, 2, 7)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle(50)
        // Month 2 is March because DatePicker months start at 0, so the field shows "1965/3/7".
        assertEquals("1965/3/7", form.field(R.id.date_of_birth_input_linearLayout).text.toString())
        val button = form.requireView().findViewById<View>(R.id.do_register_button)
        // Register only becomes clickable once the terms checkbox is ticked.
        assertFalse(button.isClickable)
        form.click(R.id.register_terms_of_use_agree_checkBox)
        assertTrue(button.isClickable)
        button.performClick()
        waitFor("the completion screen") { activity.screen() is UserAccountCompleteFragment }

        val appId = activity.container_app_id
        val store = PreferenceStore.getInstance(activity)
        // The stored user id matches the activity's user data, and both the id and the token are
        // non-empty.
        assertEquals(RootActivityImpl.user_data.user_ID, store.getUserId(appId))
        assertTrue(store.getUserId(appId).isNotEmpty() && store.getAuthToken(appId).isNotEmpty())
        assertEquals(email, SettingsStore.getInstance(activity).getString("email"))
        assertEquals("password1", UserAccountViewModel(activity).getStoredPassword())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_view).visibility)
        // GET users/{id}/profile with app_id in the query, sent with the stored token.
        val path = "users/${store.getUserId(appId)}/profile" + MemberApiClient.query("app_id" to appId)
        val profile = runBlocking { MemberApiClient.send("GET", path, token = store.getAuthToken(appId)) }.body.getJSONObject("profile")
        // Gender 1 matches the male radio, and the picked birthday and default zip reached the
        // server.
        assertEquals("1 1965/3/7 1010051", "${profile.getInt("gender")} ${profile.getString("birthday")} ${profile.getString("zip_code")}")

        val complete = activity.screen()!!
        assertEquals(1, complete.requireView().findText(activity.getString(R.string.authentication_title_text)).size)
        activity.onBackPressedDispatcher.onBackPressed()
        settle(100)
        // Back is held on the completion screen.
        assertTrue(activity.screen() is UserAccountCompleteFragment)
        complete.requireView().findViewById<View>(R.id.do_action_button).performClick()
        settle(100)
        assertNull(activity.screen())
    }

    @Test
    fun badFieldsShowTheirErrorAndSendNothing() {
        val form = openForm()
        form.click(R.id.register_terms_of_use_agree_checkBox)
        form.click(R.id.do_register_button)
        // With the terms ticked and all five fields empty, each field shows the empty error, along
        // with the gender error.
        assertEquals(5, form.shows(R.string.error_validation_empty))
        assertEquals(1, form.shows(R.string.error_validation_require_gender))

        // Picks a gender so only the field under test can fail.
        form.click(R.id.female_radioButton)
        val cases = listOf(
            { form.fill("not-an-email") } to (R.string.error_validation_email to 2),
            { form.fill("a@example.com", "b@example.com") } to (R.string.error_validation_mismatch_email to 2),
            { form.fill("a@example.com", password = "short") } to (R.string.error_validation_password to 1),
            { form.fill("a@example.com", zip = "123") } to (R.string.error_validation_zip_code to 1),
        )
        for ((fill, expected) in cases) {
            fill()
            form.click(R.id.do_register_button)
            assertEquals(expected.second, form.shows(expected.first))
            // Every field is filled, so no empty error remains.
            assertEquals(0, form.shows(R.string.error_validation_empty))
        }
        settle(200)
        // After 200 ms the event is still Idle and the form is still on top, so nothing was sent.
        assertEquals(CardEvent.Idle, form.event())
        assertTrue(activity.screen() === form)
    }

    @Test
    fun takenEmailShowsTheServerRefusal() {
        val email = "taken${System.nanoTime()}@example.com"
        // Registers the email first through the view model so the form's attempt finds it taken.
        UserRegistrationViewModel(activity).run {
            register(activity.container_app_id, "", email, "password1", "1", "1990/1/5", "1010051", "1", "android", null, null)
            waitFor("the first sign-up") { eventFlow.value == CardEvent.Completed }
        }
        val form = openForm()
        form.fill(email)
        form.click(R.id.male_radioButton)
        form.click(R.id.register_terms_of_use_agree_checkBox)
        form.click(R.id.do_register_button)
        // The form's view model reports Failed, and the dialog shows the server's refusal.
        waitFor("the refusal") { form.event() is CardEvent.Failed }
        settle(100)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("This email address is already registered.", shadowOf(dialog).message.toString())
        // The loading view is hidden again after the failure.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_view).visibility)
        assertTrue(activity.screen() === form)
    }

    @Test
    fun withNoQuestionTheFormSignsUpWithoutGenderOrBirthday() {
        // Empties the question list in the settings, so the form asks for neither gender nor
        // birthday.
        activity.changeSettings { getJSONObject("questionSet").put("questions", JSONArray()) }
        val form = openForm()
        // No birthday and no gender radio, yet sign-up completes.
        form.fill("none${System.nanoTime()}@example.com", birthday = "")
        form.click(R.id.register_terms_of_use_agree_checkBox)
        form.click(R.id.do_register_button)
        waitFor("the completion screen") { activity.screen() is UserAccountCompleteFragment }
    }

    @Test
    fun emailSettingsLinkOpensItsPage() {
        val form = openForm()
        form.click(R.id.email_settings_link_textView)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The link opens ACTION_VIEW on the email settings URL resource.
        assertEquals(activity.getString(R.string.register_email_settings_url), intent.dataString)
    }
}
