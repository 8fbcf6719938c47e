/*
 * Robolectric tests that drive the birthday coupon screen from start to finish. Each test starts
 * the app and signs up a new member through UserRegistrationViewModel, then opens the coupon
 * screen from the side menu. The helpers tap the date field or the Register button, accept the
 * newest dialog and idle the main looper, so the fragment has reacted before the test asserts
 * anything. The tests cover a successful registration, a load cut off by a pause, and the error
 * dialogs for a missing date, a refused second registration and an app id with no coupon. They
 * share the activity's app id and the signed-up user, which a second view model also uses.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.changeSettings
import jp.gartador.washfoldchiyoda.dialogsWith
import jp.gartador.washfoldchiyoda.leaveAndComeBack
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.BirthdayCouponViewModel
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserRegistrationViewModel
import jp.gartador.washfoldchiyoda.openMenu
import jp.gartador.washfoldchiyoda.screen
import jp.gartador.washfoldchiyoda.settle
import jp.gartador.washfoldchiyoda.startApp
import jp.gartador.washfoldchiyoda.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UserBirthdayRegistrationFragmentTest {

    /**
     * openCoupon waits until the explain TextView is non-empty and then compares its text with
     * this string.
     */
    private val explain = "A 500 yen discount on any wash and fold order in your birthday month."

    private fun signUp(activity: RootActivityImpl) {
        val signUp = UserRegistrationViewModel.Factory(activity).create(UserRegistrationViewModel::class.java)
        // Each call uses a new email built from System.nanoTime. The date passed here belongs to
        // the sign-up, not to the coupon birthday that the tests register later.
        signUp.register(activity.container_app_id, "", "bd${System.nanoTime()}@example.com", "Passw0rd1", "1",
            "1990/01/05", "1010051", "1.0", "android", null, null)
        // register finishes asynchronously, so this blocks until the event flow reports Completed
        // and later steps act as a signed-in member.
        waitFor("sign-up") { signUp.eventFlow.value == CardEvent.Completed }
    }

    /** Starts the app, signs a new member up and opens the coupon screen once its texts show. */
    private fun openCoupon(): Pair<RootActivityImpl, View> {
        val activity = startApp()
        signUp(activity)
        val view = activity.openMenu("Birthday coupon").requireView()
        val explainText = view.findViewById<TextView>(R.id.birthday_coupon_explain_textView)
        // The text arrives from an asynchronous load, so an assertion made at once would see it
        // empty.
        waitFor("coupon text") { explainText.text.isNotEmpty() }
        assertEquals(explain, explainText.text.toString())
        return activity to view
    }

    /**
     * The date EditText is the second child of the date row, and the cast fails if that order
     * changes.
     */
    private fun dateField(view: View) =
        view.findViewById<LinearLayout>(R.id.date_of_birth_input_linearLayout).getChildAt(1) as EditText

    /** Picks a date in the field's picker; Robolectric's clock starts in 1970 and the picker allows no later day. */
    private fun pickDate(view: View, year: Int, month: Int, day: Int) {
        dateField(view).performClick()
        // Clicking the field opens a DatePickerDialog, and the cast assumes that it is the most
        // recent dialog.
        val picker = ShadowAlertDialog.getLatestAlertDialog() as DatePickerDialog
        // The month is zero-based as in DatePickerDialog, so pickDate(view, 1965, 4, 7) selects
        // May 7, which the field shows as 1965/05/07.
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the posted picker callbacks, so the field's text is set before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses Register and the first button (OK / Yes) of the dialog it shows. */
    private fun pressRegister(view: View): AlertDialog {
        view.findViewById<View>(R.id.do_register_button).performClick()
        // Register shows either a confirmation or an error dialog, and its positive button is
        // pressed in both cases. The dialog is returned so that callers can wait for a newer one.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun showsCouponAndRegistersPickedBirthday() {
        val (_, view) = openCoupon()
        val image = view.findViewById<ImageView>(R.id.birthday_imageView)
        waitFor("coupon image") { image.drawable != null }

        pickDate(view, 1965, 4, 7)
        assertEquals("1965/05/07", dateField(view).text.toString())
        pressRegister(view)
        // The field becomes disabled once registration ends. Its text then changes from the
        // picker's 1965/05/07 to 1965/5/7, with no zero padding.
        waitFor("registration") { !dateField(view).isEnabled }
        assertEquals("1965/5/7", dateField(view).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.registration_button_linearLayout).visibility)
    }

    /** A load that a pause cuts off starts again on resume; settings with no coupon image hide the image. */
    @Test
    fun loadsAgainAfterAPause_noImageHidesTheImage() {
        // The activity is built directly so the test keeps its controller, which it needs for
        // pause() and resume().
        val app = Robolectric.buildActivity(RootActivityImpl::class.java).setup()
        val activity = app.get()
        signUp(activity)
        // An empty birthdayInfo object gives settings with no coupon image.
        activity.changeSettings { put("birthdayInfo", JSONObject()) }
        // Paused before the main thread takes the stub's reply.
        activity.findViewById<LinearLayout>(R.id.side_menu).children.first { (it as Button).text == "Birthday coupon" }.performClick()
        activity.supportFragmentManager.executePendingTransactions()
        // Nothing runs the looper between pause and resume, so the text can only fill if the load
        // starts again on resume.
        app.pause().resume()
        val view = activity.screen()!!.requireView()
        waitFor("coupon text") { view.findViewById<TextView>(R.id.birthday_coupon_explain_textView).text.toString() == explain }
        // Once the reloaded text shows, the loading overlay must be hidden as well.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_view).visibility)
        waitFor("image hidden") { view.findViewById<View>(R.id.birthday_imageView).visibility == View.GONE }
    }

    @Test
    fun errorsShowTheirDialogs() {
        val (activity, view) = openCoupon()

        // No date: only the error dialog.
        pressRegister(view)
        assertEquals(activity.getString(R.string.error_not_input_birthday), latestMessage())

        // A birthday registered elsewhere meanwhile: the stub refuses the second, and the form stays open.
        val other = BirthdayCouponViewModel.Factory(activity).create(BirthdayCouponViewModel::class.java)
        // A separate view model registers a birthday for the same user and app id, outside the
        // fragment's own model.
        other.registerBirthday(activity.container_app_id, RootActivityImpl.user_data.user_ID, "1985/02/03")
        waitFor("first registration") { other.isRegistered() }
        pickDate(view, 1965, 4, 7)
        val confirm = pressRegister(view)
        // This is an identity check: the newer dialog that replaces the confirmation is the
        // refusal.
        waitFor("refusal") { ShadowAlertDialog.getLatestAlertDialog() !== confirm }
        assertEquals(activity.getString(R.string.error_failed_register_user_birthday), latestMessage())
        // The field stays enabled after the refusal, so the user can pick a date again.
        assertTrue(dateField(view).isEnabled)

        // An app id with no coupon, back from another screen: one not-found dialog, whose OK leaves the screen.
        activity.leaveAndComeBack()
        // Fetching the fragment's own view model means the fragment observes this load of an app
        // id that has no coupon.
        ViewModelProvider(activity.screen()!!)[BirthdayCouponViewModel::class.java].loadCoupon("no-coupon-app", "")
        waitFor("not found") { latestMessage() == activity.getString(R.string.error_not_found_birthday_coupon) }
        settle(100)
        // Waiting 100 ms before counting would catch a second not-found dialog left over from the
        // screen shown before leaveAndComeBack.
        assertEquals(1, dialogsWith(activity.getString(R.string.error_not_found_birthday_coupon)))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        // screen() returns null once pressing OK has left the coupon screen.
        assertNull(activity.screen())
    }
}
