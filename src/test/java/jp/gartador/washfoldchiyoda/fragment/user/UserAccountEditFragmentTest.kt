/*
 * Shared helpers and tests for the profile edit screen. signedUpApp starts the app and registers a
 * member directly through UserRegistrationViewModel, skipping the form. Other tests in this
 * package use it, together with field, which finds an EditText by its hint. The tests wait for the
 * profile to load (the zip field fills with the sign-up zip), edit it, save, and then reopen the
 * screen to read the values back.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.findText
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserAccountViewModel
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserRegistrationViewModel
import jp.gartador.washfoldchiyoda.openMenu
import jp.gartador.washfoldchiyoda.startApp
import jp.gartador.washfoldchiyoda.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Starts the app and signs a new member up through the sign-up view model; the password is "password1". */
internal fun signedUpApp(birthday: String = "1990/1/5", zip: String = "1010051"): RootActivityImpl {
    val activity = startApp()
    val signUp = UserRegistrationViewModel.Factory(activity).create(UserRegistrationViewModel::class.java)
    // nanoTime makes each email unique, because the server refuses an email that is already
    // registered. The birthday and zip given here are the ones the profile screen later shows.
    signUp.register(activity.container_app_id, "", "m${System.nanoTime()}@example.com", "password1", "1", birthday, zip, "1", "android", null, null)
    // Blocks until sign-up completes, so the returned app already holds the new member's login.
    waitFor("sign-up") { signUp.eventFlow.value == CardEvent.Completed }
    return activity
}

/** The text field below this view whose hint is [hint]. */
internal fun View.field(hint: String): EditText = requireNotNull(fieldOrNull(hint)) { "no field $hint" }

/**
 * Searches depth-first in child order and returns the first EditText whose hint matches; a null
 * hint never matches. field turns a miss into an IllegalArgumentException naming the hint.
 */
private fun View.fieldOrNull(hint: String): EditText? = when {
    this is EditText && this.hint?.toString() == hint -> this
    this is ViewGroup -> children.firstNotNullOfOrNull { it.fieldOrNull(hint) }
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class UserAccountEditFragmentTest {
    @Test
    fun savesTheEditedProfile() {
        // An empty birthday at sign-up leaves the birthday field editable.
        val activity = signedUpApp(birthday = "")
        var screen = activity.openMenu("Profile")
        var view = screen.requireView()
        // The "1234567" hint marks the zip field; seeing the sign-up zip there means the profile
        // has loaded.
        waitFor("profile") { view.field("1234567").text.toString() == "1010051" }
        val register = view.findViewById<View>(R.id.do_register_button)
        listOf("Last name", "First name", "Last name (kana)").forEach { view.field(it).setText(it) }
        view.field("First name (kana)").setText("hana")
        // With every name filled but no birthday, register stays off.
        assertFalse(register.isClickable)
        view.field("YYYY/MM/DD").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 0, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("birthday") { view.field("YYYY/MM/DD").text.toString() == "1990/1/5" }
        assertTrue(register.isClickable)
        view.field("Select a prefecture").performClick()
        // List item 12 is the prefecture that later reads back as "Tokyo".
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 12, 0)
        register.performClick()
        val model = ViewModelProvider(screen)[UserAccountViewModel::class.java]
        // Waits until the view model's profile holds the saved kana, which shows the save
        // finished.
        waitFor("saved profile") { model.profile?.firstNameKana == "hana" }

        screen = activity.openMenu("Profile")
        view = screen.requireView()
        waitFor("profile again") { view.field("First name (kana)").text.toString() == "hana" }
        assertEquals("Tokyo", view.field("Select a prefecture").text.toString())
        assertEquals("1990/1/5", view.field("YYYY/MM/DD").text.toString())
        // Once a birthday is stored, the field is disabled.
        assertFalse(view.field("YYYY/MM/DD").isEnabled)
    }

    @Test
    fun blankNameKeepsRegisterOffAndBadZipCodeShowsItsError() {
        val activity = signedUpApp()
        val screen = activity.openMenu("Profile")
        val view = screen.requireView()
        waitFor("profile") { view.field("1234567").text.toString() == "1010051" }
        listOf("Last name", "First name", "Last name (kana)", "First name (kana)").forEach { view.field(it).setText(it) }
        val register = view.findViewById<View>(R.id.do_register_button)
        // A name of only spaces counts as blank, so register stays off.
        view.field("First name").setText("  ")
        assertFalse(register.isClickable)
        view.field("First name").setText("b")
        view.field("1234567").setText("123")
        register.performClick()
        // A three-digit zip shows its error on click.
        assertEquals(View.VISIBLE, view.findText("Please enter a 7-digit postcode.").single().visibility)
        // After the refused click, the view model's current event is a CardEvent.Success.
        assertTrue(ViewModelProvider(screen)[UserAccountViewModel::class.java].events().value is CardEvent.Success<*>)
    }
}
