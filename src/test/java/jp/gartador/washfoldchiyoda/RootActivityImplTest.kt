package jp.gartador.washfoldchiyoda

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import jp.gartador.washfoldchiyoda.fragment.user.UserBirthdayRegistrationFragment
import jp.gartador.washfoldchiyoda.fragment.user.UserInfoEditFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RootActivityImplTest {
    @Test
    fun startShowsHomeAndTheMenuOpensScreens() {
        val activity = startApp()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.home_layout).visibility)
        assertNull(activity.screen())

        val screen = activity.openMenu("Birthday coupon")

        assertTrue(screen is UserBirthdayRegistrationFragment)
        assertTrue(activity.isFromSettings())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.home_layout).visibility)
    }

    @Test
    fun screenEventsMoveBetweenScreens() {
        val activity = startApp()
        activity.openMenu("Sign up")
        activity.navigate("test", "move_user_register_favorite_shop", null)
        waitFor("the favourite shops") { activity.supportFragmentManager.backStackEntryCount == 2 }

        activity.navigate("test", "page_back", null)
        waitFor("one screen back") { activity.screen() is UserInfoEditFragment }

        activity.navigate("test", "move_category", null)
        activity.navigate("test", "move_web", Bundle().apply { putString("MOVE_URL", "https://example.com/page") })
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://example.com/page", web.dataString)

        activity.navigate("test", "move_user_account_login", null)
        waitFor("home") { activity.screen() == null }
        assertTrue(!activity.isFromSettings())
    }

    @Test
    fun headerSlotTypesShowHideAndGoBack() {
        val activity = startApp()
        val buttons = listOf(R.id.header_button_1, R.id.header_button_2, R.id.header_button_3, R.id.header_button_4)
            .map { activity.findViewById<Button>(it) }
        assertEquals(activity.getString(R.string.header_button_menu), buttons[0].text.toString())

        activity.openMenu("Birthday coupon")
        activity.headerBar.setRightButtonType(3)
        activity.headerBar.setRightSubButtonType(4)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.INVISIBLE), buttons.map { it.visibility })
        assertEquals(activity.getString(R.string.header_button_back), buttons[0].text.toString())

        buttons[0].performClick()
        waitFor("home") { activity.screen() == null }
    }
}
