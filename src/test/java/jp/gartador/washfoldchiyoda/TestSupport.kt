package jp.gartador.washfoldchiyoda

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Steps the tests share: start the app as its launcher does, open the side menu's screens, wait for the stub's replies. */
fun startApp(): RootActivityImpl = Robolectric.buildActivity(RootActivityImpl::class.java).setup().get()

/** Runs the main thread's work until [condition] holds; the stub's replies come back on other threads. */
fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}

/** Runs the main thread's work for [ms] of wall time, letting replies that nothing waits for arrive. */
fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun RootActivityImpl.openMenu(label: String): Fragment {
    findViewById<LinearLayout>(R.id.side_menu).children.first { (it as Button).text == label }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return screen()!!
}

fun RootActivityImpl.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

/** Opens another screen from the menu and goes back, so the screen below makes its view again. */
fun RootActivityImpl.leaveAndComeBack() {
    openMenu("How to use")
    onBackPressedDispatcher.onBackPressed()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The app's settings with [change] made to them, as the screens opened next read them. */
fun RootActivityImpl.changeSettings(change: JSONObject.() -> Unit) {
    val json = JSONObject(resources.openRawResource(R.raw.app_settings).bufferedReader().use { it.readText() })
    RootActivityImpl.settings = AppSettings(json.apply(change))
}

/** How many dialogs have shown [message] so far. */
fun dialogsWith(message: String): Int =
    ShadowDialog.getShownDialogs().count { it is AlertDialog && shadowOf(it).message.toString() == message }

/** The views below [root] whose text is [text]. */
fun View.findText(text: String): List<TextView> = when {
    this is TextView && this.text.toString() == text -> listOf(this)
    this is ViewGroup -> children.flatMap { it.findText(text) }.toList()
    else -> emptyList()
}
