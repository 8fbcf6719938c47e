/*
 * Robolectric tests that drive the QR scanner screen through the app's shared helpers, each test
 * starting its own app. scan feeds raw strings straight into the fragment's onBarcodesScanned as
 * one frame and then drains the main looper, so dialogs, log lines and navigation have landed
 * before the asserts run. Results are read from four places: stamp sends logged under the
 * "RootActivityImpl" tag, the latest alert dialog, toasts and started intents, and the fragment
 * result posted back to the page below.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

import android.Manifest
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.os.bundleOf
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import java.lang.reflect.Proxy
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.openMenu
import jp.gartador.washfoldchiyoda.screen
import jp.gartador.washfoldchiyoda.startApp
import jp.gartador.washfoldchiyoda.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The QR scanner screen: its camera start where there is no camera, and what each scanned code does. */
@RunWith(RobolectricTestRunner::class)
class OricoQrCodeScannerFragmentTest {
    /** A barcode as ML Kit hands it over, holding only its raw text. */
    private fun barcode(raw: String) = Barcode(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, m, _ ->
            if (m.name == "getRawValue") raw else null
        } as BarcodeSource
    )

    /**
     * Casts screen() to the scanner fragment, so it only works while the scanner is on top. Every
     * string passed in one call arrives as a single frame.
     */
    private fun RootActivityImpl.scan(vararg raw: String) {
        (screen() as OricoQrCodeScannerFragment).onBarcodesScanned(raw.map { barcode(it) })
        // Without draining the looper, work that the scan posts would not yet have run when the
        // next assert reads the dialog or log.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * ShadowLog keeps every line for the whole test, so the count is cumulative: after two sends
     * it is 2, not 1.
     */
    private fun stamps() = ShadowLog.getLogsForTag("RootActivityImpl").count { "sent qrcode_stamp" in it.msg }

    @Test
    fun screenWithoutACameraShowsTheErrorAndStaysUsable() {
        // With the permission already granted, no request is made and the screen goes straight to
        // starting the camera, which fails here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Android starts ML Kit's provider with the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        val activity = startApp()
        activity.openMenu("QR scanner")
        // The background is scaled to the screen's width (320 px here, the image 360 px).
        assertEquals(320f, activity.findViewById<ImageView>(R.id.qrcode_background).layoutParams.width.toFloat(), 1f)
        // Polls until the newest toast carries the camera launch error; the label names the wait
        // if it never ends.
        waitFor("camera error") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_camera_launch_failed) }
        activity.findViewById<ImageButton>(R.id.barcodePayButton).performClick()
        // The barcode pay button still works after the failure and opens an intent whose data is
        // the barcode-pay page.
        assertEquals("https://example.com/barcode-pay", shadowOf(activity).nextStartedActivity.data.toString())

        // Leaving before the camera is ready: it still fails into the message, and home stays up.
        activity.onBackPressedDispatcher.onBackPressed()
        // Reopens the scanner through the side menu button whose text is "QR scanner", and commits
        // the transaction at once so the next back press removes the fresh scanner.
        activity.findViewById<LinearLayout>(R.id.side_menu).children.first { (it as Button).text == "QR scanner" }.performClick()
        activity.supportFragmentManager.executePendingTransactions()
        activity.onBackPressedDispatcher.onBackPressed()
        // Two toasts means the first failure and the one from the screen left early.
        waitFor("second camera error") { ShadowToast.shownToastCount() == 2 }
        assertNull(activity.screen())
    }

    @Test
    fun eachScannedCodeTakesItsPath() {
        val activity = startApp()
        activity.openMenu("QR scanner")
        // This test grants nothing, so opening the scanner asks for exactly one permission,
        // CAMERA.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Only a frame's first barcode counts, so the repeat in the same frame is no duplicate.
        activity.scan("https://example.com/stamp?id=42", "https://example.com/stamp?id=42")
        assertEquals(1, stamps())
        // A stamp code raises no alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // The scanner is opened again because scan needs it on top.
        activity.openMenu("QR scanner")
        activity.scan("https://example.com/other?id=42")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A URL that is not a stamp code shows the dialog_qrcode_exist_error dialog.
        assertEquals(activity.getString(R.string.dialog_qrcode_exist_error), shadowOf(dialog).message)
        activity.scan("https://example.com/stamp?id=43")
        // While that dialog is up, a valid stamp code is ignored and the count stays at 1.
        assertEquals(1, stamps())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.scan("https://example.com/stamp?id=43")
        // Once the dialog is closed with its positive button and the looper drained, the same code
        // sends and the count reaches 2.
        assertEquals(2, stamps())
    }

    @Test
    fun withAMessageTheCodeGoesBackToThePageBelow() {
        val activity = startApp()
        var result: Bundle? = null
        // Captures the bundle posted under this key to the activity's fragment manager.
        activity.supportFragmentManager.setFragmentResultListener("move_returns_result_qrcode_to_fragment_web", activity) { _, b -> result = b }
        activity.openFromMenu(OricoQrCodeScannerFragment().apply { arguments = bundleOf("OMISE_MESSAGE" to "pay") })
        shadowOf(Looper.getMainLooper()).idle()
        // A raw value that is not a URL, scanned with OMISE_MESSAGE set.
        activity.scan("ABC")
        // The result carries the message back unchanged ("pay") together with the raw text ("ABC")
        // under QRCODE_RESULT.
        assertEquals(listOf("pay", "ABC"), listOf(result!!.getString("OMISE_MESSAGE"), result!!.getString("QRCODE_RESULT")))
        // The scanner has closed and nothing is left on top.
        assertNull(activity.screen())
    }
}
