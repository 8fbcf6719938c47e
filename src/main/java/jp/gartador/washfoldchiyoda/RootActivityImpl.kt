/*
 * Builds settings, user id and bundled images before the UI, then sets up the header, the side
 * menu and the home card. Screens are fragments placed in fragment_container on the back stack; a
 * back-stack listener hides home while any screen is open and restores home's header and footer
 * when the stack empties. Screens send events through navigate, which opens, pops or forwards
 * them. The nested objects give static access to the companion's settings, so settings must be set
 * in onCreate before any of them is used.
 */
package jp.gartador.washfoldchiyoda

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.io.File
import jp.gartador.washfoldchiyoda.common.fragment.ScreenNavigator
import jp.gartador.washfoldchiyoda.fragment.onboarding.OnboardingFragment
import jp.gartador.washfoldchiyoda.fragment.orico.OricoCardView2
import jp.gartador.washfoldchiyoda.fragment.orico.OricoQrCodeScannerFragment
import jp.gartador.washfoldchiyoda.fragment.user.FavoriteShopFragment
import jp.gartador.washfoldchiyoda.fragment.user.UserAccountCompleteFragment
import jp.gartador.washfoldchiyoda.fragment.user.UserAccountEditFragment
import jp.gartador.washfoldchiyoda.fragment.user.UserAccountPasswordChangeFragment
import jp.gartador.washfoldchiyoda.fragment.user.UserAccountPasswordResetFragment
import jp.gartador.washfoldchiyoda.fragment.user.UserAccountRegistrationFragment
import jp.gartador.washfoldchiyoda.fragment.user.UserBirthdayRegistrationFragment
import jp.gartador.washfoldchiyoda.fragment.user.UserInfoEditFragment
import org.json.JSONObject
import util.PreferenceStore

/**
 * The app's start: a header bar, the screens' container over home (the partner card), a footer,
 * the side menu that opens each screen, and the handler of the screens' events.
 */
class RootActivityImpl : AppCompatActivity(), ScreenNavigator {
    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var headerBar: HeaderBar
        private set
    lateinit var footerBar: View
        private set
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var homeLayout: LinearLayout
    private lateinit var loadingView: View
    private lateinit var homeCard: OricoCardView2
    /**
     * True while a screen opened from the side menu is showing; set to false again when home
     * shows.
     */
    private var fromSettings = false

    /**
     * Reads the companion settings, so it is only usable after onCreate has set them.
     */
    val container_app_id: String
        get() = settings.containerAppId
    /**
     * Both names return the same settings object.
     */
    val registrationSettings: AppSettings
        get() = settings
    val appData: AppSettings
        get() = settings
    lateinit var registerData: RegisterData
        private set
    /**
     * Kept only in memory; a LinkedHashSet keeps the ids in the order they were added and drops
     * duplicates.
     */
    val favoriteSelection: MutableSet<Int> = LinkedHashSet()
    /**
     * One key per app id, so apps with different ids keep separate favorites.
     */
    val shopIdsKey: String
        get() = "favorite_shop_ids_$container_app_id"
    val permissionRequestCode = 100
    /**
     * A plain flag for the screens; nothing in this class reads it.
     */
    var backKeyDisabled = false

    /** 0 keeps the side menu closed; any other value lets it open. */
    var leftNaviMode = 1
        set(value) {
            field = value
            // Locking closed also stops the drawer from opening by a swipe.
            drawerLayout.setDrawerLockMode(if (value == 0) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED)
        }

    /** The screens the side menu opens, in the order of R.array.side_menu_entries. */
    private val menuScreens: List<() -> Fragment> = listOf(
        { UserInfoEditFragment() },
        { UserInfoEditFragment().apply { arguments = bundleOf("USER_INFO_EDIT" to true) } },
        { UserAccountEditFragment() },
        { UserAccountPasswordChangeFragment() },
        { UserAccountPasswordResetFragment() },
        { UserBirthdayRegistrationFragment() },
        { FavoriteShopFragment() },
        { OricoQrCodeScannerFragment() },
        { OnboardingFragment().apply { arguments = bundleOf("IS_HOW_TO_USE" to true) } },
    )

    /**
     * Settings, user id and register data are set before super.onCreate, so fragments restored
     * during super.onCreate already find them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        settings = AppSettings(JSONObject(resources.openRawResource(R.raw.app_settings).bufferedReader().use { it.readText() }))
        // Gives an empty id, meaning not logged in, until a member id is stored for this app id.
        user_data.user_ID = PreferenceStore.getInstance(this).getUserId(container_app_id)
        // versionName can be null, in which case it is stored as "".
        appVersionName = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        registerData = RegisterData(settings)
        // Runs on the main thread before the layout is set.
        copyBundledImages("images", File(PreferenceStore.getInstance(this).imageDirPath()))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_root)

        drawerLayout = findViewById(R.id.drawer_layout)
        homeLayout = findViewById(R.id.home_layout)
        loadingView = findViewById(R.id.loading_view)
        footerBar = findViewById(R.id.footer_bar)
        // The ids' order sets the slot numbers: 0 left, 1 left sub, 2 right, 3 right sub.
        headerBar = HeaderBar(listOf(R.id.header_button_1, R.id.header_button_2, R.id.header_button_3, R.id.header_button_4).map { findViewById(it) })

        val menu = findViewById<LinearLayout>(R.id.side_menu)
        resources.getStringArray(R.array.side_menu_entries).forEachIndexed { index, label ->
            menu.addView(Button(this).apply {
                text = label
                // Each label's position picks the screen with the same index, and the lambda
                // builds a new fragment on each tap; a label without a matching screen throws
                // IndexOutOfBoundsException when tapped.
                setOnClickListener { openFromMenu(menuScreens[index]()) }
            })
        }

        // A full-size ImageView that buildCardView receives for the home card.
        val cardImageBase = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        homeCard = OricoCardView2(this)
        homeLayout.addView(homeCard.buildCardView(cardImageBase))

        // Runs on every push and pop, keeping home hidden while any screen is on the stack.
        supportFragmentManager.addOnBackStackChangedListener { showHomeIfNoScreen() }
        // Called once directly, because the listener does not run for the initial empty stack.
        showHomeIfNoScreen()
    }

    /** Back from the partner's pages (login, passcode, card info), the card asks for its login state again. */
    override fun onRestart() {
        super.onRestart()
        homeCard.refreshCard(true)
    }

    private fun showHomeIfNoScreen() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            homeLayout.visibility = View.GONE
            return
        }
        // Reached when the stack is empty, which resets the menu flag and home's header (type 10
        // is the menu button) and footer.
        fromSettings = false
        homeLayout.visibility = View.VISIBLE
        refreshHeader()
        headerBar.setLeftButtonType(10)
        setFooterVisible(true)
    }

    /** Places the bundled images in the app's image directory, where the screens read them. */
    private fun copyBundledImages(assetDir: String, target: File) {
        // Walks the asset tree, treating an entry with children as a directory and recursing into
        // it.
        for (name in assets.list(assetDir).orEmpty()) {
            val path = "$assetDir/$name"
            val file = File(target, name)
            if (assets.list(path).orEmpty().isNotEmpty()) {
                copyBundledImages(path, file)
            } else if (!file.exists()) {
                file.parentFile!!.mkdirs()
                assets.open(path).use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    private fun openScreen(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun openFromMenu(fragment: Fragment) {
        drawerLayout.closeDrawer(GravityCompat.START)
        // Set before the transaction; showHomeIfNoScreen clears it once the stack is empty again.
        fromSettings = true
        openScreen(fragment)
    }

    override fun navigate(screen: String, action: String, data: Bundle?) {
        when (action) {
            "move_user_register_confirm" -> openScreen(UserAccountRegistrationFragment())
            "move_introduction_guide" -> openScreen(OnboardingFragment())
            "move_user_register_favorite_shop" -> openScreen(FavoriteShopFragment())
            "move_user_account_change_complete" -> openScreen(UserAccountCompleteFragment().apply { arguments = data })
            "move_user_account_login" -> supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            "move_web" -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data?.getString("MOVE_URL"))))
            "page_back" -> supportFragmentManager.popBackStack()
            "move_returns_result_qrcode_to_fragment_web" -> supportFragmentManager.setFragmentResult(action, data ?: Bundle())
            else -> Log.i("RootActivityImpl", "$screen sent $action, whose screen is not in this app")
        }
    }

    fun isFromSettings(): Boolean = fromSettings

    /** Puts the header back to its plain state before a screen sets its buttons. */
    fun refreshHeader() {
        // Hides all four slots, so each screen must set the buttons it needs after this call.
        headerBar.reset()
        // Also unlocks the side menu.
        leftNaviMode = 1
        setHeaderVisible(true)
    }

    fun setHeaderVisible(visible: Boolean) {
        findViewById<View>(R.id.header_bar).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setFooterVisible(visible: Boolean) {
        footerBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setLoadingVisible(visible: Boolean) {
        loadingView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun imageScale(): Float = imageScale(this)

    /** The screen's height-to-width ratio over the 16:9 that the layouts are made for. */
    fun screenRatio(): Float = resources.displayMetrics.heightPixels.toFloat() / resources.displayMetrics.widthPixels / (16f / 9f)

    /**
     * The header's four button slots, left to right. A slot's type says what it shows: 3 hides it,
     * 4 leaves its room empty, 10 opens the menu, any other type shows a back button.
     */
    inner class HeaderBar(private val buttons: List<Button>) {
        // -1 means not set since the last reset.
        var leftButtonType = -1
            private set
        var rightButtonType = -1
            private set

        fun reset() {
            leftButtonType = -1
            rightButtonType = -1
            buttons.forEach { it.visibility = View.GONE }
        }

        fun setLeftButtonType(type: Int) {
            leftButtonType = type
            setSlot(0, type)
        }

        fun setLeftSubButtonType(type: Int) = setSlot(1, type)

        fun setRightButtonType(type: Int) {
            rightButtonType = type
            setSlot(2, type)
        }

        fun setRightSubButtonType(type: Int) = setSlot(3, type)

        /** Side 0 is the left button, 1 the right one. */
        fun setButtonType(type: Int, side: Int) = if (side == 0) setLeftButtonType(type) else setRightButtonType(type)

        // Unlike setButtonType, this changes the slot without recording the type in leftButtonType
        // or rightButtonType.
        fun setButtonImage(type: Int, side: Int) = setSlot(if (side == 0) 0 else 2, type)

        fun setLeftButtonImage(type: Int) = setButtonImage(type, 0)

        fun setRightButtonImage(type: Int) = setButtonImage(type, 1)

        private fun setSlot(slot: Int, type: Int) {
            val button = buttons[slot]
            // Hidden (3) and empty (4) slots still get their text and click listener.
            button.visibility = when (type) {
                3 -> View.GONE
                4 -> View.INVISIBLE
                else -> View.VISIBLE
            }
            button.setText(if (type == 10) R.string.header_button_menu else R.string.header_button_back)
            button.setOnClickListener {
                // Type 10 opens the side menu; every other type acts as the system back.
                if (type == 10) drawerLayout.openDrawer(GravityCompat.START) else onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    object user_data {
        /** The signed-up member's id; empty until someone signs up. */
        var user_ID: String = ""

        /** This part of the app has no push service, so there is no device token of its own. */
        fun deviceFcm(): String? = null

        /**
         * Returns "" until onCreate has read the version.
         */
        fun appVersion(): String = appVersionName
    }

    object current_app {
        /**
         * Each key must exist in oricoUrls, or getString throws JSONException.
         */
        fun ORICO_CARD_INFO_URL(): String = settings.oricoUrls.getString("cardInfo")

        fun ORICO_NOT_FOUND_URL(): String = settings.oricoUrls.getString("notFound")

        fun ORICO_LOGIN_URL(): String = settings.oricoUrls.getString("login")

        fun ORICO_REGIST_PASSCODE_URL(): String = settings.oricoUrls.getString("registPasscode")
    }

    object urls {
        fun webUrl(): String = settings.webUrl
    }

    object layoutConfig {
        const val heightScale = 1f
    }

    object appMode {
        /**
         * An exact string match, so any other mode value is neither delivery nor pre-opening.
         */
        fun isDelivery(): Boolean = settings.appMode == "delivery"

        fun isPreOpening(): Boolean = settings.appMode == "pre_opening"
    }

    object userState {
        /**
         * Logged in means any non-empty stored id.
         */
        fun isLoggedIn(): Boolean = user_data.user_ID.isNotEmpty()

        /**
         * True when the settings list at least one shop; it does not look at the member's
         * selection.
         */
        fun hasFavorites(): Boolean = settings.shops.isNotEmpty()

        fun isGuideShown(): Boolean = settings.guideShown
    }

    object shopRepository {
        fun shops(): List<AppSettings.Shop> = settings.shops
    }

    /** The favourite-shop list's rows: one a shop. */
    object categoryRepository {
        /**
         * Returns the same list as shopRepository.
         */
        fun categories(): List<AppSettings.Shop> = settings.shops
    }

    companion object {
        /**
         * Set in onCreate; any use before then throws UninitializedPropertyAccessException.
         */
        lateinit var settings: AppSettings

        /** How much the app's images are scaled: the screen's width over the 1080 px they are made for. */
        fun imageScale(context: Context): Float = context.resources.displayMetrics.widthPixels / 1080f
        /**
         * Filled in onCreate and read through user_data.appVersion.
         */
        private var appVersionName = ""
    }
}
