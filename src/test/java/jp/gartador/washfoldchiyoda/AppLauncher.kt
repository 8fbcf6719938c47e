package jp.gartador.washfoldchiyoda

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import util.SettingsStore

/**
 * Starts the app with Robolectric standing in for the phone: builds RootActivityImpl from the
 * manifest, opens the side menu's entry named by -Dscreen (home when unset), and writes a picture
 * of the screen to target/screens/. Run by tools/start.sh; its name keeps it out of the test suite.
 * -Dtoken stands in for the partner's login page: it leaves that partner token where the page would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AppLauncher {
    @Test
    fun start() {
        val token = System.getProperty("token").orEmpty()
        if (token.isNotEmpty()) {
            val app = RuntimeEnvironment.getApplication()
            val settings = AppSettings(JSONObject(app.resources.openRawResource(R.raw.app_settings).bufferedReader().use { it.readText() }))
            SettingsStore.getInstance(app).putString("webview_auth_token_${settings.containerAppId}", token)
        }
        val activity = startApp()
        val screen = System.getProperty("screen").orEmpty().ifEmpty { "home" }
        if (screen != "home") activity.openMenu(screen)
        settle(2_000)
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/${screen.replace(' ', '_')}.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen \"$screen\" written to $file")
    }
}
