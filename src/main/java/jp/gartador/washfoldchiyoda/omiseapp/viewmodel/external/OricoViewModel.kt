/*
 * Loads a card-membership service's state for one app and publishes the outcome to the UI through
 * a StateFlow of CardEvent. It fetches the service style, member info and registered card list
 * through OricoApiClient on the IO dispatcher, parsing each JSON response into fields of this
 * model. requestLoginState chains these calls in that order, and each step runs only after the
 * previous parse succeeds. The chosen card style, logo URL and text color are written to
 * PreferenceStore under the app id. fetchCardBitmap and getCardTextColor read those stored values
 * back, so they reflect the last parseCardStyle that reached them.
 */
package jp.gartador.washfoldchiyoda.omiseapp.viewmodel.external

import android.graphics.Bitmap
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import java.io.File

import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.common.method.DialogUtils
import jp.gartador.washfoldchiyoda.fragment.orico.CardDesign
import jp.gartador.washfoldchiyoda.fragment.orico.CardStatus
import jp.gartador.washfoldchiyoda.fragment.orico.OricoCardData
import jp.gartador.washfoldchiyoda.fragment.orico.OricoListCardData
import jp.gartador.washfoldchiyoda.fragment.orico.OricoServiceDetailData
import jp.gartador.washfoldchiyoda.fragment.orico.OricoUserInfoData
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import api.OricoApiClient

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import util.ImageLoader
import util.PreferenceStore
import util.SettingsStore

class OricoViewModel(rootActivity: RootActivityImpl) : ViewModel() {
    /**
     * NewInstanceFactory can only call no-argument constructors, so this factory passes the
     * activity in itself. Whatever modelClass is passed, the result is an OricoViewModel.
     */
    class ViewModelFactory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return OricoViewModel(rootActivity) as T
        }
    }

    // This model outlives an activity that a rotation recreates, so it keeps the app's context
    // and the app id, not the activity.
    private val context = rootActivity.applicationContext
    /**
     * Keys every PreferenceStore read and write in this model. requestLoginState builds its token
     * key from its own appId argument instead.
     */
    private val appId = rootActivity.container_app_id

    private val api = OricoApiClient.instance

    /**
     * Assigned by parseMemberInfo before any field is read, so a JSONException partway through
     * leaves a partly filled object. It is never reset to null, so isRegistered can see a value
     * from an earlier call.
     */
    private var memberInfo: OricoUserInfoData? = null
    /**
     * Holds the raw "data" array from the latest card-list response that had that key.
     */
    private var cardList: JSONArray? = null
    /**
     * Replaced with a fresh object on each card-list parse that has "data". It keeps its initial
     * values when the list is empty or when several cards exist and none is marked default.
     */
    var gmoCard: OricoListCardData? = null
        private set
    /**
     * Read with !! in requestLoginState, which is reached only after parseCardStyle returned true
     * in that same run.
     */
    var cardStyle: OricoServiceDetailData? = null
        private set

    /**
     * Starts at Idle. Each request sets Loading first, then Success or Unavailable. Writes come
     * from IO threads, which MutableStateFlow allows, and the last write wins when requests
     * overlap.
     */
    private val mutableState = MutableStateFlow<CardEvent>(CardEvent.Idle)
    val state: StateFlow<CardEvent> = mutableState

    /**
     * Returns false for an empty object or malformed JSON. Missing or JSON-null fields get
     * defaults, so {"id":5} yields id 5, email "" and hasPasscode false.
     */
    private fun parseMemberInfo(jsonData: String): Boolean {
        try {
            val response = JSONObject(jsonData)
            if (response.length() == 0) {
                return false // The response has no fields
            }

            // Parse user info
            memberInfo = OricoUserInfoData()
            memberInfo?.id = if (!response.isNull("id")) response.getInt("id") else 0
            memberInfo?.customerCode = if (!response.isNull("customerCode")) response.getString("customerCode") else ""
            memberInfo?.email = if (!response.isNull("email")) response.getString("email") else ""
            memberInfo?.mobilePhone = if (!response.isNull("mobilePhone")) response.getString("mobilePhone") else ""
            memberInfo?.hasPasscode = if (!response.isNull("hasPasscode")) response.getBoolean("hasPasscode") else false
            memberInfo?.affiliateId = if (!response.isNull("affiliateId")) response.getString("affiliateId") else ""
            memberInfo?.hasTopicUnread = if (!response.isNull("hasTopicUnread")) response.getBoolean("hasTopicUnread") else false
            memberInfo?.receiveSms = if (!response.isNull("receiveSms")) response.getString("receiveSms") else ""
            memberInfo?.passwordExpiredAt = if (!response.isNull("passwordExpiredAt")) response.getString("passwordExpiredAt") else ""

            return true
        } catch (e: JSONException) {
            Log.d("OricoViewModel", e.toString())
        }

        return false
    }

    /**
     * Requires a top-level "data" object. The card background and text color are stored in
     * preferences as side effects before this returns, so they persist even when the method later
     * returns false.
     */
    private fun parseCardStyle(jsonData: String): Boolean {
        try {
            // Parse JSON data to get service details
            val response = JSONObject(jsonData)

            if (!response.has("data")) {
                return false
            }

            val cardData = response.getJSONObject("data")
            cardStyle = OricoServiceDetailData()

            // Parse and set cardStyle data
            cardStyle?.cardTemplate = if (!cardData.isNull("cardTemplate")) cardData.getString("cardTemplate") else null
            cardStyle?.logo = if (!cardData.isNull("logo")) cardData.getString("logo") else null
            setCardBackground(cardStyle?.cardTemplate, cardStyle?.logo)

            // cardCustomStyle arrives as a JSON string and is parsed a second time. If it is
            // malformed, the method returns false, but the background stored above stays. If it
            // lacks textColor, the previously stored color is kept.
            if (!cardData.isNull("cardCustomStyle")) {
                cardStyle?.cardCustomStyle = cardData.getString("cardCustomStyle")
                val customStyle = cardStyle!!.cardCustomStyle?.let { JSONObject(it) }
                if (customStyle != null && !customStyle.isNull("textColor")) {
                    setCardTextColor(customStyle.getString("textColor"))
                }
            }

            return true
        } catch (e: JSONException) {
            Log.d("OricoViewModel", e.toString())
        }

        return false
    }

    /**
     * Reports (true, bitmap) only when loadImage reports success. Failures and exceptions thrown
     * synchronously by loadImage both reach the callback as (false, null).
     */
    private fun requestCardImage(imageUrl: String, completedCallback: (Boolean, Bitmap?) -> Unit) {
        effect {
            try {
                api.loadImage(context, imageUrl, { success, bitmap ->
                    if (success) {
                        completedCallback(true, bitmap)
                    } else {
                        completedCallback(false, null)
                    }
                })
            } catch (e: Exception) {
                Log.d("OricoViewModel", e.toString())
                completedCallback(false, null)
            }
        }
    }

    /**
     * A null color leaves whatever color was stored before.
     */
    private fun setCardTextColor(colorCode: String?) {
        if (colorCode != null) {
            PreferenceStore.getInstance(context)
                .setCardTextColor(appId, colorCode)
        }
    }

    /**
     * If both values are null, the style is "card-black". If only the logo is present, the style
     * is "card-original" and the logo URL is stored. Otherwise the template name is stored as
     * given. For example, template "card-silver" with a logo stores "card-silver" and does not
     * update the logo URL.
     */
    private fun setCardBackground(templateType: String?, logoUrl: String?) {
        if (templateType == null && logoUrl == null) {
            PreferenceStore.getInstance(context)
                .setCardStyleName(appId, "card-black")
        } else {
            if (templateType == null && logoUrl != null) {
                PreferenceStore.getInstance(context)
                    .setCardStyleName(appId, "card-original")
                PreferenceStore.getInstance(context)
                    .setCardLogoUrl(appId, logoUrl)
            } else {
                PreferenceStore.getInstance(context)
                    .setCardStyleName(appId, templateType)
            }
        }
    }

    // Runs the block in the view model's scope
    private fun effect(block: suspend () -> Unit) {
        // Network and file work runs on Dispatchers.IO. viewModelScope cancels unfinished jobs
        // when the model is cleared. Separate calls run concurrently and share the same fields.
        viewModelScope.launch(Dispatchers.IO) {
            block.invoke()
        }
    }

    /**
     * Maps the stored style to a bundled background image. Default and Original both fall through
     * to home_card_bg.png. This runs on the caller's thread, which is the IO coroutine when
     * reached from fetchCardBitmap's Original fallback.
     */
    private fun loadCardBitmap(): Bitmap {
        val cardDesign = parseCardType(getCardStyleName())
        val filename = when (cardDesign) {
            CardDesign.Silver -> "home_card_bg_silver.png"
            CardDesign.Orange -> "home_card_bg_orange.png"
            CardDesign.Green -> "home_card_bg_green.png"
            else -> {
                // Card Black
                "home_card_bg.png"
            }
        }
        // The path is built by concatenation, so imageDirPath() must end with a separator.
        var bitmap = ImageLoader.getImage(
            File("${PreferenceStore.getInstance(context).imageDirPath()}$filename").absolutePath
        )

        // Resize image
        val imageScale = RootActivityImpl.imageScale(context)
        // For example, a 600x380 image with scale 1.5 is resized to 900x570.
        if (imageScale != 1.0f) {
            bitmap = DialogUtils.img_resize(
                bitmap,
                (bitmap.width * imageScale).toDouble(),
                (bitmap.height * imageScale).toDouble()
            )
        }

        return bitmap
    }

    /**
     * Null and unknown names fall back to Default, the same design as "card-black".
     */
    private fun parseCardType(cardStyle: String?): CardDesign {
        return when (cardStyle) {
            "card-silver" -> CardDesign.Silver
            "card-orange" -> CardDesign.Orange
            "card-green" -> CardDesign.Green
            "card-black" -> CardDesign.Default
            "card-original" -> CardDesign.Original
            else -> CardDesign.Default
        }
    }

    /**
     * Numbers shorter than four characters are padded on the left with stars to four, and longer
     * values pass through unchanged. For example, "12" gives "**** **** **** **12" and "5678"
     * gives "**** **** **** 5678". An empty list leaves gmoCardNo as "", which shows the no-cards
     * text.
     */
    private fun maskCardNumber(cardNumber: String?): String {
        val noCardsAvailableString =
            context.getString(R.string.orico_no_registered_cards)
        if (cardNumber == noCardsAvailableString) {
            return noCardsAvailableString
        }
        if (cardNumber.isNullOrEmpty()) {
            return noCardsAvailableString
        }

        var stars = ""
        var maskedNumber = cardNumber

        // Check and handle the length of the cardNumber
        when (maskedNumber.length) {
            3 -> {
                stars = "*"
                maskedNumber = stars + maskedNumber
            }
            2 -> {
                stars = "**"
                maskedNumber = stars + maskedNumber
            }
            1 -> {
                stars = "***"
                maskedNumber = stars + maskedNumber
            }
        }

        // Construct the final masked card number
        return "**** **** **** $maskedNumber"
    }

    /**
     * Picks the only card, or the first card whose isDefault is 1. With a single card, isDefault
     * is never read. With several cards, a card missing isDefault throws, and the method returns
     * false. An empty "data" array still returns true.
     */
    private fun parseCardList(jsonData: String): Boolean {
        try {
            // Parse JSON data to get card list
            val response = JSONObject(jsonData)

            if (!response.has("data")) {
                return false
            }

            cardList = response.getJSONArray("data")
            gmoCard = OricoListCardData()

            if (cardList!!.length() == 0) {
                return true // No cards registered, return true
            }

            for (i in 0 until cardList!!.length()) {
                val cardItem = cardList!!.getJSONObject(i)
                if (cardList!!.length() == 1 || cardItem.getInt("isDefault") == 1) {
                    // Found a default card, set its details to gmoCard properties
                    gmoCard?.gmoCardNo = if (!cardItem.isNull("gmoCardNo")) cardItem.getString("gmoCardNo") else ""
                    gmoCard?.gmoCardName = if (!cardItem.isNull("gmoCardName")) cardItem.getString("gmoCardName") else ""
                    gmoCard?.memberId = if (!cardItem.isNull("memberId")) cardItem.getString("memberId") else ""
                    break
                }
            }
            return true
        } catch (e: JSONException) {
            Log.d("OricoViewModel", e.toString())
        }

        return false
    }

    /**
     * Steps run in order: service style, then the token check, then member info, then the card
     * list. A missing token or a failed style parse ends as Logout and leaves the stored token
     * alone. A failed member-info or card-list parse ends as Logout and also removes the token.
     */
    fun requestLoginState(appId: String) {
        effect {
            mutableState.value = CardEvent.Loading
            try {
                var cardData = OricoCardData()
                // Logic for authentication and state update
                val subdomain = context.getString(R.string.orico_subdomain)
                val preferenceKey = "webview_auth_token_$appId"
                val token = SettingsStore.getInstance(context).getToken(preferenceKey)
                // When the token is null this yields "Bearer null", but the header is only sent
                // after the blank check below.
                val headerToken = "Bearer $token"
                val serviceDetailResponse = api.fetchServiceState(context, subdomain)
                if (parseCardStyle(serviceDetailResponse)) {
                    // Proceed to fetch member info if the token exists
                    if (token.isNullOrBlank()) {
                        cardData.loginState = CardStatus.Logout
                        mutableState.value = CardEvent.Unavailable(
                            action = "requestLoginState",
                            title = "",
                            result = cardData
                        )
                        return@effect
                    } else {
                        val memberInfoResponse = api.fetchMemberInfo(context, subdomain, headerToken)
                        if (parseMemberInfo(memberInfoResponse)) {
                            // Proceed to fetch card list if parsing member info is successful
                            val cardListResponse = api.fetchCardList(context, subdomain, headerToken)
                            if (parseCardList(cardListResponse)) {
                                cardData.loginState = CardStatus.Login
                                cardData.cardName = gmoCard?.gmoCardName
                                cardData.cardNumber = maskCardNumber(gmoCard?.gmoCardNo)
                                cardData.shopMembershipNumber = gmoCard?.memberId
                                // Uses the template when one is present, otherwise "card-original"
                                // when a logo exists, otherwise null, which maps to Default. For
                                // example, template null with logo "u" gives Original.
                                cardData.cardType = parseCardType(cardStyle!!.cardTemplate ?: if (cardStyle!!.logo != null) "card-original" else cardStyle!!.cardTemplate)
                                mutableState.value = CardEvent.Success(action = "requestLoginState", result = cardData)
                                return@effect
                            } else {
                                SettingsStore.getInstance(context).removeToken(preferenceKey)
                                cardData.loginState = CardStatus.Logout
                                mutableState.value = CardEvent.Unavailable(
                                    action = "requestLoginState",
                                    title = "",
                                    result = cardData
                                )
                                return@effect
                            }
                        } else {
                            SettingsStore.getInstance(context).removeToken(preferenceKey)
                            cardData.loginState = CardStatus.Logout
                            mutableState.value = CardEvent.Unavailable(
                                action = "requestLoginState",
                                title = "",
                                result = cardData
                            )
                            return@effect
                        }
                    }
                } else {
                    cardData.loginState = CardStatus.Logout
                    mutableState.value = CardEvent.Unavailable(
                        action = "requestLoginState",
                        title = "",
                        result = cardData
                    )
                    return@effect
                }
            } catch (e: Exception) {
                Log.d("OricoViewModel", e.toString())
                var cardData = OricoCardData()
                cardData.loginState = CardStatus.Logout
                mutableState.value = CardEvent.Unavailable(action = "requestLoginState", title = "", result = cardData)
            }
        }
    }

    /**
     * Refreshes only the stored card style. Success and Unavailable both carry a null result.
     */
    fun requestServiceState() {
        effect {
            mutableState.value = CardEvent.Loading
            try {
                val subdomain = context.getString(R.string.orico_subdomain)
                val response = api.fetchServiceState(context, subdomain)
                if (parseCardStyle(response)) {
                    mutableState.value = CardEvent.Success(action = "requestServiceState", result = null)
                    return@effect
                } else {
                    mutableState.value = CardEvent.Unavailable(action = "requestServiceState", title = "", result = null)
                    return@effect
                }
            } catch (e: Exception) {
                Log.d("OricoViewModel", e.toString())
                mutableState.value = CardEvent.Unavailable(action = "requestServiceState", title = "", result = null)
            }
        }
    }

    /**
     * Only the Original design downloads the stored logo URL. The flag is true only when that
     * downloaded bitmap is returned. Every other path passes false with the bundled background.
     * Outside Original, the callback runs synchronously on the caller's thread. For Original it
     * comes later, from the IO coroutine or from loadImage's own callback.
     */
    fun fetchCardBitmap(completedCallback: (Boolean, Bitmap) -> Unit) {
        val cardDesign = parseCardType(getCardStyleName())
        if (cardDesign == CardDesign.Original) {
            val imageUrl =
                PreferenceStore.getInstance(context)
                    .getCardLogoUrl(appId)
            requestCardImage(imageUrl) { result, bitmap ->
                // Make sure the result and bitmap are not null
                if (result && bitmap != null) {
                    completedCallback(true, bitmap)
                } else {
                    completedCallback(false, loadCardBitmap())
                }
            }
        } else {
            completedCallback(false, loadCardBitmap())
        }
    }

    /**
     * Returns whatever color was last stored by parseCardStyle for this app id.
     */
    fun getCardTextColor(): String {
        return PreferenceStore.getInstance(context)
            .getCardTextColor(appId)
    }

    private fun getCardStyleName(): String {
        return PreferenceStore.getInstance(context)
            .getCardStyleName(appId)
    }

    /**
     * True only after a member-info parse set hasPasscode to true. Later failures do not reset it,
     * because memberInfo is never cleared.
     */
    fun isRegistered(): Boolean {
        return memberInfo != null && memberInfo!!.hasPasscode
    }
}
