package jp.gartador.washfoldchiyoda.fragment.orico

import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProvider
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.changeSettings
import jp.gartador.washfoldchiyoda.findText
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.external.OricoViewModel
import jp.gartador.washfoldchiyoda.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import util.SettingsStore

/** The partner card on home, against the stub's partner card API (tokens from stubs/seed.json). */
@RunWith(RobolectricTestRunner::class)
class OricoCardView2Test {
    private val store get() = SettingsStore.getInstance(RuntimeEnvironment.getApplication())
    private val tokenKey = "webview_auth_token_washfold-chiyoda"

    private lateinit var app: ActivityController<RootActivityImpl>

    private fun start(token: String? = null): RootActivityImpl {
        store.putString(tokenKey, token)
        app = Robolectric.buildActivity(RootActivityImpl::class.java).setup()
        return app.get()
    }

    private fun RootActivityImpl.card() = findViewById<ViewGroup>(R.id.home_layout).getChildAt(0) as ViewGroup

    private fun RootActivityImpl.waitForCard(number: String) = waitFor(number) { card().findText(number).isNotEmpty() }

    private fun RootActivityImpl.viewModel() = ViewModelProvider(this, OricoViewModel.ViewModelFactory(this))[OricoViewModel::class.java]

    /** Leaves [token] as the partner's login page does, and brings the app back to the front. */
    private fun logInAs(token: String) {
        store.putString(tokenKey, token)
        app.pause().stop().restart().resume()
    }

    private fun RootActivityImpl.openedUrl() = shadowOf(this).nextStartedActivity?.data.toString()

    @Test
    fun knownTokenShowsTheDefaultCardInTheTemplatesColours() {
        val activity = start("orico-token-one-card")
        activity.waitForCard("**** **** **** 4242")
        val card = activity.card()
        assertEquals(Color.BLACK, card.findText("**** **** **** 4242").single().currentTextColor)
        assertEquals(Color.parseColor("#7F000000"), card.findText("Card number").single().currentTextColor)
        assertEquals(listOf(1, 1), listOf(card.findText("M101").size, card.findText("VISA").size))
        card.getChildAt(0).performClick()
        waitFor("card info page") { activity.openedUrl() == "https://example.com/orico/card-info" }
    }

    @Test
    fun loggedOutCardOpensTheLoginPage_comingBackWithATokenShowsTheCard() {
        val activity = start()
        waitFor("login button") { activity.findViewById<ImageButton>(R.id.login_imageButton) != null }
        activity.findViewById<ImageButton>(R.id.login_imageButton).performClick()
        assertEquals("https://example.com/orico/login", activity.openedUrl())

        // A token the partner service refuses is dropped, and the card stays logged out.
        logInAs("orico-token-unknown")
        waitFor("token dropped") {
            store.getToken(tokenKey) == null && activity.viewModel().state.value is CardEvent.Unavailable<*> && activity.findViewById<ImageButton>(R.id.login_imageButton) != null
        }
        activity.findViewById<ImageButton>(R.id.login_imageButton).performClick()
        assertEquals("https://example.com/orico/login", activity.openedUrl())

        logInAs("orico-token-one-card")
        activity.waitForCard("**** **** **** 4242")
    }

    @Test
    fun tappingTheCardChecksPasscodeAndService() {
        start("orico-token-many-cards").waitForCard("**** **** **** **55")
        app.get().card().getChildAt(0).performClick()
        waitFor("passcode dialog") { app.get().supportFragmentManager.findFragmentByTag("CustomAlertDialog") != null }
        // Rebuilt by the system without its texts and listener, the dialog closes; a tap shows it again.
        val activity = app.recreate().get()
        activity.waitForCard("**** **** **** **55")
        assertNull(activity.supportFragmentManager.findFragmentByTag("CustomAlertDialog"))
        activity.card().getChildAt(0).performClick()
        waitFor("passcode dialog") { activity.supportFragmentManager.findFragmentByTag("CustomAlertDialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("CustomAlertDialog") as CustomAlertDialogFragment
        dialog.dialog!!.findViewById<Button>(R.id.action_button).performClick()
        waitFor("dialog closed") { activity.supportFragmentManager.findFragmentByTag("CustomAlertDialog") == null }
        assertEquals("https://example.com/orico/passcode", activity.openedUrl())

        // With a passcode, a failing service check opens the not-found page.
        logInAs("orico-token-one-card")
        activity.waitForCard("**** **** **** 4242")
        // The service check goes to a path where the stub has no service.
        activity.changeSettings { put("oricoApiBaseUrl", getString("oricoApiBaseUrl") + "missing/") }
        activity.card().getChildAt(0).performClick()
        waitFor("not-found page") { activity.openedUrl() == "https://example.com/orico/not-found" }
    }

    /** One card is taken as it is; of several, the default; the number keeps its last digits behind stars. */
    @Test
    fun theDefaultCardIsPickedAndMasked() {
        val activity = start("orico-token-many-cards")
        activity.waitForCard("**** **** **** **55")
        assertEquals(listOf(1, 1), listOf(activity.card().findText("JCB").size, activity.card().findText("M102").size))

        logInAs("orico-token-one-digit-card")
        activity.waitForCard("**** **** **** ***7")

        // A lone card is taken without isDefault; missing fields show empty.
        logInAs("orico-token-bare-card")
        activity.waitForCard("**** **** **** *123")
        assertEquals(2, activity.card().findText("").size)

        logInAs("orico-token-no-cards")
        activity.waitForCard("No registered cards")
        val placeholder = activity.card().findText("No registered cards").single()
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, activity.resources.displayMetrics), placeholder.textSize, 0.01f)
    }
}
