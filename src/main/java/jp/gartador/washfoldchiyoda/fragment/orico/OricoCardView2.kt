/*
 * Builds a tappable card inside a FrameLayout and keeps it current, driven by an OricoViewModel
 * scoped to the hosting activity. buildCardView creates or reuses the container, sets a background
 * image, and ends by asking the view model for the login state. The answer arrives through the
 * state flow collected in init, is stored in cardInfo and drawn by renderCard. The overlay follows
 * cardInfo.loginState: Login shows an OricoCardView with card details, Logout shows a login image
 * button, and any other state shows a progress spinner. Taps and service-state answers open web
 * pages through rootActivity.navigate.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import java.io.File
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.common.method.DialogUtils
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.external.OricoViewModel
import kotlinx.coroutines.launch
import util.Dimens
import util.ImageLoader
import util.PreferenceStore

/**
 * Holds no views until buildCardView runs. renderCard, and the view-model callbacks that call it,
 * dereference cardContainer and cardImage with !!, so buildCardView must be called first.
 */
class OricoCardView2(private val rootActivity: RootActivityImpl) {

    private var cardContainer: FrameLayout? = null
    private var cardImage: ShapeableImageView? = null
    private var cardDetailView: OricoCardView? = null
    private lateinit var loginButton: ImageButton
    private lateinit var circularProgress: CircularProgressIndicator
    private val viewModel: OricoViewModel
    /**
     * Starts as a default OricoCardData and is replaced by each requestLoginState result. Every
     * render reads loginState and the card fields from it with !!.
     */
    private var cardInfo: OricoCardData? = OricoCardData()

    init {
        // Using the activity as the ViewModelStoreOwner means every instance of this class built
        // on the same activity shares one OricoViewModel.
        viewModel = ViewModelProvider(
            rootActivity,
            OricoViewModel.ViewModelFactory(rootActivity)
        )[OricoViewModel::class.java]

        rootActivity.lifecycleScope.launch {
            // The collection runs while the activity is at least CREATED and is cancelled when it
            // falls below that. Events other than Success and Unavailable are dropped.
            rootActivity.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.state.collect { event ->
                    when (event) {
                        is CardEvent.Success<*> -> onViewModelEventSuccess(event)
                        is CardEvent.Unavailable<*> -> onViewModelEventFailure(event)
                        else -> {}
                    }
                }
            }
        }
    }


    private fun onViewModelEventSuccess(event: CardEvent.Success<*>) {
        // Unknown names are ignored.
        when (event.action) {
            "requestCardImage" -> {
            }

            "requestLoginState" -> {
                // A successful login-state answer replaces cardInfo and redraws, so the overlay
                // shows whatever state the view model reported.
                cardInfo = event.result as OricoCardData?
                renderCard()
            }

            "requestServiceState" -> {
                // A successful service-state answer opens the card info page. The failure path
                // opens the not-found page instead.
                val serviceUrl = RootActivityImpl.current_app.ORICO_CARD_INFO_URL()
                openWebPage(serviceUrl)
            }
        }
    }

    private fun onViewModelEventFailure(event: CardEvent.Unavailable<*>) {
        when (event.action) {
            "requestCardImage" -> {

            }

            "requestLoginState" -> {
                // A failed login-state request still carries a result, which is stored and drawn
                // just like a success.
                cardInfo = event.result as OricoCardData?
                renderCard()
            }

            "requestServiceState" -> {
                val serviceUrl = RootActivityImpl.current_app.ORICO_NOT_FOUND_URL()
                openWebPage(serviceUrl)
            }
        }
    }

    /**
     * Returns an ARGB colour at 7F alpha, roughly half opacity, for labels. Silver and Orange get
     * dark text. Original follows the view model's text colour: "#fff" gives "#7FFFFFFF", anything
     * else gives dark. Every other design gets light text.
     */
    private fun getDimmedTextColor(): String {
        return when (cardInfo!!.cardType) {
            CardDesign.Silver -> "#7F000000"
            CardDesign.Orange -> "#7F000000"
            CardDesign.Original -> if (viewModel.getCardTextColor() == "#fff") "#7FFFFFFF" else "#7F000000"
            else -> "#7FFFFFFF"
        }
    }

    /**
     * Same choice as getDimmedTextColor but fully opaque. For example, Original with "#fff" gives
     * "#FFFFFF".
     */
    private fun getPrimaryTextColor(): String {
        return when (cardInfo!!.cardType) {
            CardDesign.Silver -> "#000000"
            CardDesign.Orange -> "#000000"
            CardDesign.Original -> if (viewModel.getCardTextColor() == "#fff") "#FFFFFF" else "#000000"
            else -> "#FFFFFF"
        }
    }

    /**
     * Reads home_card_bg.png from the stored image directory. When imageScale is not 1, the bitmap
     * is resized by that factor, so a 400x200 image at scale 1.5 becomes 600x300.
     */
    private fun loadCardBackground(): Bitmap {
        var bitmap = ImageLoader.getImage(
            File(
                PreferenceStore.getInstance(rootActivity.applicationContext)
                    .imageDirPath() + "home_card_bg.png"
            ).absolutePath
        )
        if (rootActivity.imageScale() != 1f) {
            bitmap = DialogUtils.img_resize(
                bitmap,
                bitmap.width * rootActivity.imageScale(),
                bitmap.height * rootActivity.imageScale()
            )
        }
        return bitmap
    }

    /**
     * A registered user gets a service-state request, whose answer opens a web page. Anyone else
     * is shown the passcode dialog.
     */
    private fun onCardTapped() {
        if (viewModel.isRegistered()) {
            viewModel.requestServiceState()
        } else {
            showPasscodeDialog()
        }
    }

    private fun openLoginPage() {
        val url = RootActivityImpl.current_app.ORICO_LOGIN_URL()
        openWebPage(url)
    }

    /**
     * All web destinations used here pass through this method. The URL is packed with two flag
     * strings and handed to rootActivity.navigate.
     */
    private fun openWebPage(url: String) {
        val bundle = Bundle().apply {
            putString("MOVE_URL", url)
            putString("ACCESS", "1")
            putString("SETTING", "1")
        }
        rootActivity.navigate("OricoCardView", "move_web", bundle)
    }

    /**
     * Fresh LayoutParams are built on each call, so switching styles never keeps old margins. A
     * card image gets 24dp side and 15dp vertical margins, 14dp rounded corners and CENTER_CROP.
     * Otherwise the image fills the container with square corners and FIT_CENTER, so it is shown
     * whole.
     */
    private fun applyCardImageStyle(isCardImage: Boolean) {
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        if (isCardImage) {
            params.setMargins(
                Dimens.dpToPx(24f), Dimens.dpToPx(15f),
                Dimens.dpToPx(24f), Dimens.dpToPx(15f)
            )
            cardImage!!.layoutParams = params
            val shapeAppearance = ShapeAppearanceModel.builder()
                .setAllCorners(CornerFamily.ROUNDED, Dimens.dpToPx(14f).toFloat())
                .build()
            cardImage!!.shapeAppearanceModel = shapeAppearance
            cardImage!!.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            params.setMargins(Dimens.dpToPx(0f), Dimens.dpToPx(0f), Dimens.dpToPx(0f), Dimens.dpToPx(0f))
            cardImage!!.layoutParams = params
            val shapeAppearance = ShapeAppearanceModel.builder()
                .setAllCorners(CornerFamily.CUT, 0f)
                .build()
            cardImage!!.shapeAppearanceModel = shapeAppearance
            cardImage!!.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    private fun showPasscodeDialog() {
        val dialogData = CustomDialogData().apply {
            title = rootActivity.getString(R.string.orico_passcode_dialog_title)
            message = rootActivity.getString(R.string.orico_passcode_dialog_message)
            buttonTitle = rootActivity.getString(R.string.orico_passcode_dialog_button_title)
            listener = object : DialogCallback {
                // Dismissing the dialog through this callback also opens the passcode registration
                // page.
                override fun handleDismiss(dialog: DialogFragment?) {
                    dialog?.dismiss()
                    openWebPage(RootActivityImpl.current_app.ORICO_REGIST_PASSCODE_URL())
                }
            }
        }
        val dialog: CustomAlertDialogFragment =
            CustomAlertDialogFragment.create(rootActivity, dialogData)
        dialog.show(rootActivity.supportFragmentManager, "CustomAlertDialog")
    }

    /**
     * With isLoading true and a non-null cardInfo, the state is set to Loading and redrawn at
     * once, which falls into the spinner branch. The login-state request is sent either way, and
     * its answer redraws through the state flow.
     */
    fun refreshCard(isLoading: Boolean) {
        if (isLoading) {
            cardInfo?.let {
                it.loginState = CardStatus.Loading
                renderCard()
            }
        }
        viewModel.requestLoginState(rootActivity.container_app_id)
    }

    fun buildCardView(cardImageBase: ImageView): FrameLayout {
        // The container is created once and reused on later calls. Its height is fixed at
        // creation.
        if (cardContainer == null) {
            // --- Card Container ---
            val cardHeight =
                (536 * (rootActivity.screenRatio() * rootActivity.imageScale())).toInt() * RootActivityImpl.layoutConfig.heightScale

            // For example, screenRatio 0.5 and imageScale 1 give 268, which is then multiplied by
            // heightScale.
            cardContainer = FrameLayout(rootActivity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    cardHeight.toInt()
                )
                setBackgroundColor(Color.rgb(253, 253, 253))
            }
        }
        // Detaching from the old parent and clearing children lets the same FrameLayout be added
        // to a new parent without Android's "child already has a parent" exception.
        cardContainer?.let { container ->
            container.parent?.let {
                (it as ViewGroup).removeView(container)
            }
            container.removeAllViews()
        }

        // Kept INVISIBLE until fetchCardBitmap delivers the real bitmap, so the bundled background
        // is never shown in this view.
        cardImage = ShapeableImageView(rootActivity).apply {
            setImageBitmap(loadCardBackground())
            visibility = View.INVISIBLE
        }
        // post queues the style and bitmap update on the UI thread, so the view is touched there
        // whichever thread runs the callback.
        viewModel.fetchCardBitmap { isCardImage, bitmap ->
            cardImage?.post {
                applyCardImageStyle(isCardImage)
                cardImage!!.setImageBitmap(bitmap)
                cardImage!!.visibility = View.VISIBLE
            }
        }
        // Here the caller's cardImageBase is placed in the container, not cardImage, and the tap
        // handler below goes on it too.
        cardContainer!!.addView(cardImageBase)

        var inflatedView: View? = null
        when (cardInfo!!.loginState) {
            CardStatus.Login -> {
                cardDetailView = OricoCardView(
                    rootActivity,
                    cardTextLabelColor = getDimmedTextColor(),
                    cardTextColor = getPrimaryTextColor()
                ).apply {
                    setCardNumberLabel(rootActivity.getString(R.string.orico_card_number_label))
                    setCardNumber(cardInfo!!.cardNumber!!)
                    // When the number field holds the no-registered-cards message, it is shown at
                    // 16sp.
                    if (cardInfo!!.cardNumber == rootActivity.getString(R.string.orico_no_registered_cards)) {
                        setCardNumberTextSize(16f)
                    }

                    setShopMembershipNumberLabel(
                        rootActivity.getString(R.string.orico_shop_membership_number_label))
                    setShopMembershipNumber(cardInfo!!.shopMembershipNumber!!)
                    setCardName(cardInfo!!.cardName!!)
                }

                cardContainer!!.addView(cardDetailView)
                cardImageBase.setOnClickListener { onCardTapped() }
            }

            CardStatus.Logout -> {
                inflatedView = LayoutInflater.from(rootActivity)
                    .inflate(R.layout.orico_card_login, null)
                // Same load-and-scale rule as loadCardBackground, using home_card_login.png.
                var loginImage = ImageLoader.getImage(
                    File(
                        PreferenceStore.getInstance(rootActivity.applicationContext)
                            .imageDirPath() + "home_card_login.png"
                    ).absolutePath
                )
                if (rootActivity.imageScale() != 1f) {
                    loginImage = DialogUtils.img_resize(
                        loginImage,
                        loginImage.width * rootActivity.imageScale(),
                        loginImage.height * rootActivity.imageScale()
                    )
                }
                loginButton = inflatedView.findViewById(R.id.login_imageButton)
                loginButton.background = null
                loginButton.setImageBitmap(loginImage)
                loginButton.setOnClickListener { openLoginPage() }
            }

            else -> {
                // This branch covers Loading and any state other than Login or Logout.
                inflatedView = LayoutInflater.from(rootActivity)
                    .inflate(R.layout.orico_card_loading, null)
                circularProgress =
                    inflatedView.findViewById<CircularProgressIndicator>(R.id.circular_progress)
                circularProgress.setIndicatorColor(Color.parseColor("#FE3A00"))
            }
        }
        // Only the Logout and spinner branches inflate a view. The Login branch has already added
        // its own.
        if (inflatedView != null) cardContainer!!.addView(inflatedView)

        // Requests the login state without switching to Loading first, so the drawn overlay stays
        // until the answer arrives and renderCard replaces it.
        refreshCard(false)

        return cardContainer!!
    }

    fun getCardImage(): ShapeableImageView? {
        return cardImage
    }

    fun getViewModel(): OricoViewModel {
        return viewModel
    }

    /**
     * Rebuilds the container contents from cardInfo. It mirrors buildCardView's overlay logic, but
     * the base layer is cardImage and the container is not recreated or detached.
     */
    fun renderCard() {

        cardContainer!!.removeAllViews()
        // This callback restyles the image and swaps its bitmap but does not change its
        // visibility.
        viewModel.fetchCardBitmap { isCardImage, bitmap ->
            cardImage?.post {
                applyCardImageStyle(isCardImage)
                cardImage!!.setImageBitmap(bitmap)
            }
        }
        // cardImage becomes the base layer, so after the first render it replaces the
        // cardImageBase added by buildCardView.
        cardContainer!!.addView(cardImage)

        var inflatedView: View? = null
        when (cardInfo!!.loginState) {
            CardStatus.Login -> {
                cardDetailView = OricoCardView(
                    rootActivity,
                    cardTextLabelColor = getDimmedTextColor(),
                    cardTextColor = getPrimaryTextColor()
                ).apply {
                    setCardNumberLabel(rootActivity.getString(R.string.orico_card_number_label))
                    setCardNumber(cardInfo!!.cardNumber!!)
                    if (cardInfo!!.cardNumber == rootActivity.getString(R.string.orico_no_registered_cards)) {
                        setCardNumberTextSize(16f)
                    }

                    setShopMembershipNumberLabel(
                        rootActivity.getString(R.string.orico_shop_membership_number_label))
                    setShopMembershipNumber(cardInfo!!.shopMembershipNumber!!)
                    setCardName(cardInfo!!.cardName!!)
                }
                cardContainer!!.addView(cardDetailView)
                // The tap handler is attached to cardImage here, since that is now the base layer.
                cardImage!!.setOnClickListener { onCardTapped() }
            }

            CardStatus.Logout -> {
                inflatedView = LayoutInflater.from(rootActivity)
                    .inflate(R.layout.orico_card_login, null)
                var loginImage = ImageLoader.getImage(
                    File(
                        PreferenceStore.getInstance(rootActivity.applicationContext)
                            .imageDirPath() + "home_card_login.png"
                    ).absolutePath
                )
                if (rootActivity.imageScale() != 1f) {
                    loginImage = DialogUtils.img_resize(
                        loginImage,
                        loginImage.width * rootActivity.imageScale(),
                        loginImage.height * rootActivity.imageScale()
                    )
                }
                loginButton = inflatedView.findViewById(R.id.login_imageButton)
                loginButton.background = null
                loginButton.setImageBitmap(loginImage)
                loginButton.setOnClickListener { openLoginPage() }
            }

            else -> {
                inflatedView = LayoutInflater.from(rootActivity)
                    .inflate(R.layout.orico_card_loading, null)
                circularProgress =
                    inflatedView.findViewById<CircularProgressIndicator>(R.id.circular_progress)
                circularProgress.setIndicatorColor(Color.parseColor("#FE3A00"))
            }
        }
        if (inflatedView != null) cardContainer!!.addView(inflatedView)
    }
}
