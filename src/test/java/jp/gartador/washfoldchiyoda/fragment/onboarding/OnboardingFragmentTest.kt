package jp.gartador.washfoldchiyoda.fragment.onboarding

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.fragment.user.UserAccountRegistrationFragment
import jp.gartador.washfoldchiyoda.openMenu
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
class OnboardingFragmentTest {
    private fun View.click(id: Int) {
        findViewById<Button>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fromSignUpFlow_nextWalksFourPagesThenOpensSignUpForm() {
        val activity = startApp()
        activity.openMenu("Favourite shops").requireView().click(R.id.next_button)
        val view = (activity.screen() as OnboardingFragment).requireView()
        val pager = view.findViewById<ViewPager2>(R.id.viewPager)
        val skip = view.findViewById<Button>(R.id.skip_button)
        assertEquals(4, pager.adapter!!.itemCount)
        assertEquals(4, view.findViewById<TabLayout>(R.id.pageIndicator).tabCount)
        assertEquals(0, activity.leftNaviMode)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.header_button_1).visibility)
        assertEquals(View.GONE, activity.footerBar.visibility)
        repeat(3) {
            assertEquals(View.VISIBLE, skip.visibility)
            view.click(R.id.next_button)
        }
        assertEquals(3, pager.currentItem)
        assertEquals(View.GONE, skip.visibility)
        view.click(R.id.next_button)
        assertTrue(activity.screen() is UserAccountRegistrationFragment)
    }

    @Test
    fun fromHowToUse_skipGoesBack() {
        val activity = startApp()
        activity.openMenu("How to use").requireView().click(R.id.skip_button)
        assertNull(activity.screen())
    }
}
