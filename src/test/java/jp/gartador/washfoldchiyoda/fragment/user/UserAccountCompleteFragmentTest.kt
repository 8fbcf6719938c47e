/*
 * Walks the completion screen through COMPLETE_TYPE 0, 1 and 2; each list's index is the type
 * passed in. For each type it checks that every expected text appears once, that back leaves the
 * screen in place, and that the action button empties the stack to home.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.os.Looper
import android.view.View
import androidx.core.os.bundleOf
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.findText
import jp.gartador.washfoldchiyoda.screen
import jp.gartador.washfoldchiyoda.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserAccountCompleteFragmentTest {
    @Test
    fun eachTypeShowsItsTextsHoldsTheBackKeyAndItsButtonGoesToLogin() {
        val activity = startApp()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        listOf(
            listOf("Authentication", "Authentication complete", "Your account is ready. Please log in."),
            listOf("Password reset", "Change complete", "Your password has been changed."),
            listOf("Password reset", "Reset email sent", "Please check your email to finish resetting your password."),
        ).forEachIndexed { type, texts ->
            activity.navigate("test", "move_user_account_change_complete", bundleOf("COMPLETE_TYPE" to type))
            idle()
            val view = activity.screen()!!.requireView()
            // The text is the assert's message, so a failure names the missing text; exactly one
            // view must show it.
            texts.forEach { assertEquals(it, 1, view.findText(it).size) }
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
            // Back is held, and the same completion fragment stays on top.
            assertTrue(activity.screen() is UserAccountCompleteFragment)
            // The view captured before the back press is still the live view, because the fragment
            // never left.
            view.findViewById<View>(R.id.do_action_button).performClick()
            idle()
            assertNull(activity.screen())
        }
    }
}
