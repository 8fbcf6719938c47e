/*
 * Tests for the favourite shop picker. Its rows are TextCheckCell views inside the RecyclerView
 * that is the first child of contents_linearLayout. Each tap toggles a row's check and the
 * activity's favoriteSelection set of shop ids. Next keeps that set and skip empties it; both lead
 * to onboarding unless the settings have guideShown false, in which case next opens the sign-up
 * form.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import f7.ShopCheckStatus
import jp.gartador.washfoldchiyoda.AppSettings
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.findText
import jp.gartador.washfoldchiyoda.fragment.onboarding.OnboardingFragment
import jp.gartador.washfoldchiyoda.openMenu
import jp.gartador.washfoldchiyoda.screen
import jp.gartador.washfoldchiyoda.startApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import x6.TextCheckCell

@RunWith(RobolectricTestRunner::class)
class FavoriteShopFragmentTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads only the RecyclerView's attached children, so it sees just the rows that are laid out;
     * here those are the four shops.
     */
    private fun RootActivityImpl.rows(): List<TextCheckCell> {
        val list = screen()!!.requireView().findViewById<LinearLayout>(R.id.contents_linearLayout).getChildAt(0) as RecyclerView
        return (0 until list.childCount).map { list.getChildAt(it) as TextCheckCell }
    }

    /**
     * Rows are fetched fresh for each tap and clicked in order, so an index given twice toggles
     * that row back.
     */
    private fun RootActivityImpl.tap(vararg rows: Int) = rows.forEach { rows()[it].performClick() }

    /**
     * Drains the looper so the navigation the button starts has finished before the caller checks
     * screen().
     */
    private fun RootActivityImpl.click(id: Int) {
        screen()!!.requireView().findViewById<Button>(id).performClick()
        idle()
    }

    @Test
    fun tapTogglesShops_nextKeepsThem_skipClearsThem() {
        val activity = startApp()
        val view = activity.openMenu("Favourite shops").requireView()
        for (name in listOf("Kanda Station", "Jimbocho", "Akihabara", "Iidabashi")) assertEquals(1, view.findText(name).size)
        activity.tap(0)
        assertTrue(activity.rows()[0].isChecked)
        // Row 0 maps to shop id 3.
        assertEquals(setOf(3), activity.favoriteSelection)
        activity.tap(0, 2, 3, 3)
        assertEquals(listOf(false, false, true, false), activity.rows().map { it.isChecked })
        // Tapping 0, 2, 3, 3 unchecks row 0, checks row 2 and leaves row 3 as it was, so the set
        // holds only row 2's id, 12.
        assertEquals(setOf(12), activity.favoriteSelection)
        activity.click(R.id.next_button)
        assertTrue(activity.screen() is OnboardingFragment)
        assertEquals(setOf(12), activity.favoriteSelection)

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Coming back, the checks are rebuilt from the kept selection.
        assertEquals(listOf(false, false, true, false), activity.rows().map { it.isChecked })
        activity.tap(1)
        activity.click(R.id.skip_button)
        assertTrue(activity.screen() is OnboardingFragment)
        // Skip empties the selection even though row 1 was just tapped.
        assertEquals(emptySet<Int>(), activity.favoriteSelection)
    }

    @Test
    fun rowRules_rowsMapToShops_noGuideGoesToSignUpForm() {
        val activity = startApp()
        activity.openMenu("Favourite shops")
        activity.tap(2)
        // After row 2 is tapped, statusAt with these arguments gives Akihabara with checked true.
        assertEquals(Pair("Akihabara", true), ShopCheckStatus.statusAt(activity, 3, 1))
        // Row indexes 0 and 3 give shop ids 3 and 15. Index 4, past the four rows, and index -1
        // both give -1.
        assertEquals(listOf(-1, 3, 15, -1), listOf(-1, 0, 3, 4).map { ShopCheckStatus.shopIdAt(it, 0) })

        val json = activity.resources.openRawResource(R.raw.app_settings).bufferedReader().use { it.readText() }
        // Installs settings read from the raw app_settings resource with guideShown set to false,
        // so next goes to the sign-up form instead of onboarding.
        RootActivityImpl.settings = AppSettings(JSONObject(json).put("guideShown", false))
        activity.click(R.id.next_button)
        assertTrue(activity.screen() is UserAccountRegistrationFragment)
    }
}
