/*
 * Builds a screen where the user picks a birthday in a date picker and registers it to get a
 * birthday coupon. The work goes through BirthdayCouponViewModel. onCreateView gets the view
 * model, starts loadCoupon and builds the views. onViewCreated then collects the view model's
 * event flow, and the collector shows or hides the loading indicator, fills the coupon text on
 * success and shows error dialogs on failure. The coupon image is either a bundled drawable or
 * fetched on a background scope (memory cache first, else an XML request for a path, then a
 * download) and shown on the main thread. onPause cancels a load that is still running, and
 * onResume starts it again.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import java.io.IOException
import java.text.ParseException
import java.util.Locale

import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.common.fragment.AbstractCommonFragment
import jp.gartador.washfoldchiyoda.common.method.DialogUtils
import jp.gartador.washfoldchiyoda.fragment.ui.components.ButtonStyler
import jp.gartador.washfoldchiyoda.fragment.ui.components.ComponentLayouts
import jp.gartador.washfoldchiyoda.fragment.ui.components.PasswordInputField
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.BirthdayCouponViewModel
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.lang.math.NumberUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

import api.ImageApi
import cache.ImageMemoryCache
import util.setOnClickAction
import util.PreferenceStore
import util.Dimens

/**
 * The lateinit views are assigned only in initLayout, so the click handlers and the flow collector
 * must not run before it.
 */
class UserBirthdayRegistrationFragment : AbstractCommonFragment() {

    private  lateinit var rootActivity: RootActivityImpl

    /**
     * Nullable because it is only read through a safe call when scrolling back to the top.
     */
    private  var scrollView: NestedScrollView? = null
    /**
     * Holds the "yyyy/MM/dd" text written by the date picker; this text is what gets sent to
     * registerBirthday, and the field is disabled once a birthday is registered.
     */
    private lateinit var dateOfBirthText: PasswordInputField
    private  lateinit var backButton: Button
    private lateinit var couponExplainText: TextView
    private lateinit var couponTermsOfUseText: TextView
    private lateinit var registrationButtonLinearLayout: LinearLayout
    private lateinit var registrationButton: Button

    private lateinit var birthdayImageView: ImageView

    /**
     * Null until onCreateView runs, and every use goes through a safe call, so anything called
     * before that is skipped.
     */
    private var viewModel: BirthdayCouponViewModel? = null
    /**
     * Runs only the image fetch on a background dispatcher; it is not tied to the view lifecycle
     * and is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Set in onPause when a load was in flight, and consumed by the next onResume.
     */
    private var reloadOnResume = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The hosting activity must be a RootActivityImpl. The cast throws when no activity is
        // attached.
        rootActivity = activity as RootActivityImpl
        val viewModelFactory = BirthdayCouponViewModel.Factory(rootActivity)

        // The fragment is the owner, so the provider hands back the same view model instance while
        // this fragment lives. loadCoupon is still called on every onCreateView.
        this.viewModel = ViewModelProvider(
            this,
            viewModelFactory
        )[BirthdayCouponViewModel::class.java]
        this.viewModel?.let {
            // The result is not returned here; it arrives as a CardEvent on the flow collected in
            // onViewCreated.
            it.loadCoupon(rootActivity.container_app_id, "")
        }

        // Inflate & initLayout the layout for this fragment
        val view = inflater.inflate(
            R.layout.fragment_user_birthday_registration,
            container,
            false
        )// 画面の部品をResourceから探して、変数にセットする。
        // Must run before the view is returned, because it assigns every lateinit view that the
        // collector later uses.
        initLayout(view)

        return view

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any image fetch still running on the background scope.
        scope.cancel()
    }



    override fun onPause() {
        super.onPause()
        // A request still running is cancelled here, and onResume loads the coupon again.
        reloadOnResume = this.viewModel?.getEventFlow()?.value == CardEvent.Loading
        // The Loading check above is read before cancelJobs, so the flag records whether a load
        // was running at the moment of pausing.
        this.viewModel?.cancelJobs()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before reloading, so one pause leads to at most one reload.
        if (reloadOnResume) {
            reloadOnResume = false
            this.viewModel?.loadCoupon(rootActivity.container_app_id, "")
        }

        rootActivity.refreshHeader()
        // Header setup runs on every resume, not only once, so it is applied again each time this
        // screen returns to the foreground.
        rootActivity.headerBar.setLeftButtonType(1)
        rootActivity.headerBar.setLeftSubButtonType(1)

        rootActivity.headerBar.setRightButtonType(4)
        rootActivity.headerBar.setRightSubButtonType(4)

        rootActivity.setHeaderVisible(true)
    }


    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts here, after initLayout has run in onCreateView, so the lateinit
            // views touched by the handlers below are already set. It stops when this view is
            // destroyed.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Each time the block runs, a new collector is created, and it handles events on
                // the main thread of the view's lifecycle scope.
                this@UserBirthdayRegistrationFragment.viewModel?.getEventFlow()?.collect(CouponStateCollector())
            }
        }
    }

    /**
     * layoutの初期設定
     */
    private fun initLayout(view: View) {

        scrollView = view.findViewById<NestedScrollView>(R.id.root_scrollView)
        birthdayImageView = view.findViewById(R.id.birthday_imageView)

        //画像表示

        if (rootActivity.appData.getBirthdayInfo()!!.getCouponImage() != null
            && rootActivity.appData.getBirthdayInfo()!!.getCouponImage()!!.getImageCd() == null ) {
            // The bundled image is used only when a coupon image exists but has no image code. If
            // there is no coupon image, or it has a code, the image is fetched in the background.
            // getBirthdayInfo() must not be null, or the !! throws.
            val drawable: Drawable? = ResourcesCompat.getDrawable(
                this.resources,
                R.drawable.birthday_coupon_image_slide,
                null
            )
            birthdayImageView.setImageDrawable(drawable)
        } else {
            scope.launch {
                // A missing image becomes the text "null" here, which fails the numeric check in
                // fetchBirthdayImage and hides the image view.
                fetchBirthdayImage(rootActivity.appData.getBirthdayInfo()!!.getCouponImage()?.getImageCd().toString())
            }
        }

        //入力項目

        val layoutInputBirthday = view.findViewById<LinearLayout>(R.id.date_of_birth_input_linearLayout)
        val labelLayout = layoutInputBirthday.findViewById<LinearLayout>(R.id.birthday_label_linearLayout)
        // The input field is inserted right after the label. For example, a label at child index 0
        // puts the field at index 1.
        val labelIndex = layoutInputBirthday.indexOfChild(labelLayout)

        //生年月日項目

        val hintText = resources.getString(R.string.register_birthday_format_text)
        val parentParams = ComponentLayouts.createLinearParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 10f, 0f, 0f
        )
        dateOfBirthText = ButtonStyler.createInputField(
            rootActivity, hintText, true, false
        )
        layoutInputBirthday.addView(dateOfBirthText, labelIndex + 1, parentParams)

        //カレンダーダイアログ
        dateOfBirthText.setOnClickAction(activity) {
            // The picker opens on today's date unless the field already holds a date.
            val calendar = Calendar.getInstance()
            var year = calendar.get(Calendar.YEAR)
            var month = calendar.get(Calendar.MONTH)
            var day = calendar.get(Calendar.DAY_OF_MONTH)

            // The click target is the input field. If its text cannot be parsed, the calendar
            // keeps today's date, so the picker still opens.
            if((it as EditText).text.toString() != "" ) {
                // This pattern matches the one the date listener writes, so a chosen date reads
                // back unchanged. For example, "1990/04/05" gives year 1990, month 3 (zero-based)
                // and day 5.
                val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
                try {
                    val date = simpleDateFormat.parse(it.text.toString())
                    calendar.time = date
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                year = calendar.get(Calendar.YEAR)
                month = calendar.get(Calendar.MONTH)
                day = calendar.get(Calendar.DAY_OF_MONTH)
            }
            val today = Calendar.getInstance()

            val datePickerDialog =
                DatePickerDialog(
                    rootActivity,
                    DatePickerDialog.THEME_HOLO_LIGHT, // 日付水色テーマ
                    null,
                    year,
                    month,
                    day
                )
            // Future dates cannot be chosen.
            datePickerDialog.datePicker.maxDate = today.timeInMillis
            datePickerDialog.setTitle("")
            // Only the spinner-style picker is shown.
            datePickerDialog.datePicker.calendarViewShown = false
            datePickerDialog.setOnDateSetListener { _, setYear, setMonth, setDay ->
                val dateOfBirthString =
                    String.format("%04d/%02d/%02d", setYear, setMonth + 1, setDay)
                dateOfBirthText.setText(dateOfBirthString)
                // The button style is applied again after each pick.
                setupRegistrationButton()
            }
            datePickerDialog.show()
        }

        //クーポン使用説明
        couponExplainText = view.findViewById(R.id.birthday_coupon_explain_textView)
        couponTermsOfUseText = view.findViewById(R.id.birthday_coupon_terms_of_use_text_textView)

        //登録ボタン

        registrationButtonLinearLayout  = view.findViewById(R.id.registration_button_linearLayout)
        registrationButton = view.findViewById<Button>(R.id.do_register_button)

        registrationButton.setOnClickAction(activity) {
            // Both branches show their dialog at once and return it, so setCancelable(false) below
            // applies to whichever one is on screen. It can then be closed only with its buttons.
            val confirmDialog: AlertDialog = when {
                // An empty field shows an error and sends no request.
                dateOfBirthText.text.isNullOrEmpty() -> {
                    AlertDialog.Builder(rootActivity)
                        .setMessage(getString(R.string.error_not_input_birthday))
                        .setPositiveButton(getString(R.string.dialog_button_ok)) { dialog, whichButton ->
                        }.show()
                }
                else -> {
                    AlertDialog.Builder(rootActivity)
                        .setTitle(getString(R.string.dialog_confirm_title))
                        .setMessage(getString(R.string.setting_birthday_attention))
                        .setPositiveButton(getString(R.string.dialog_button_yes)) { _, _ ->
                            this.viewModel?.let {
                                // The outcome comes back through the event flow. The collector
                                // rebinds the views on "succeeded_register_user_birthday" and
                                // shows an error on "failed_register_user_birthday".
                                it.registerBirthday(
                                    rootActivity.container_app_id,
                                    RootActivityImpl.user_data.user_ID,
                                    dateOfBirthText.text.toString()
                                )
                            }
                        }
                        .setNegativeButton(getString(R.string.dialog_button_no)) { _, _ ->
                        }.show()
                }
            }
            confirmDialog.setCancelable(false)
        }

        //戻るボタン

        backButton = view.findViewById<Button>(R.id.back_button)
        backButton.setOnClickAction(activity) {
            // Leaves this screen by popping it off the back stack.
            rootActivity.supportFragmentManager.popBackStack()
        }

        // 登録ボタン表示状態の変更
        setupRegistrationButton()

        // scroll位置を最上位に変更する
        Dimens.post { scrollView?.scrollTo(0, 0) }
    }

    private fun setupRegistrationButton() {

        // The button is always styled and made clickable, whatever the input; an empty birthday is
        // caught only when it is tapped.
        ButtonStyler.applyStyle(rootActivity, this.registrationButton)
        this.registrationButton.isClickable = true
    }

    /**
     * Runs on the background scope and switches to the main thread only to touch the image view.
     * Every exception is caught and printed, so a failed fetch leaves the view as it was.
     */
    private suspend fun fetchBirthdayImage(imageCd: String) {
        try {
            // A code that is not numeric, including the text "null", hides the image view and
            // makes no request.
            if(NumberUtils.isNumber(imageCd)) {
                var isInMemoryCache = false
                val imageBitmap: Bitmap?
                if (ImageMemoryCache.hasImage(imageCd)) {
                    isInMemoryCache = true
                    imageBitmap = ImageMemoryCache.getImage(imageCd)
                } else {
                    val responseString: String?
                    val userId = PreferenceStore.getInstance(rootActivity)
                        .getUserId(rootActivity.container_app_id)
                    // The response is an XML string that may be null. parseImagePath turns a null
                    // or empty response into a null path, and a null path leaves imageBitmap null.
                    responseString = ImageApi.requestImageXml(
                        rootActivity,
                        imageCd,
                        rootActivity.container_app_id,
                        userId
                    )

                    val path: String? = parseImagePath(responseString)

                    imageBitmap = if (path != null) {
                        ImageApi.downloadImage(path)
                    } else {
                        null
                    }
                }

                // Only freshly downloaded bitmaps go into the cache.
                if (imageBitmap != null && !isInMemoryCache) {
                    ImageMemoryCache.putImage(imageCd, imageBitmap)
                }
                withContext(Dispatchers.Main) {
                    // For example, a 200x100 bitmap with scale 1.5 is resized to 300x150. When
                    // imageBitmap is null, neither branch runs and the view is left as it was.
                    if (rootActivity.imageScale() != 1f && imageBitmap != null) {
                        val w = imageBitmap.width * rootActivity.imageScale()
                        val h = imageBitmap.height * rootActivity.imageScale()
                        val resized = DialogUtils.img_resize(imageBitmap, w.toDouble(), h.toDouble())

                        birthdayImageView.visibility = View.VISIBLE
                        birthdayImageView.setImageBitmap(resized)
                    } else if (imageBitmap != null) {

                        birthdayImageView.visibility = View.VISIBLE
                        birthdayImageView.setImageBitmap(imageBitmap)

                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    birthdayImageView.visibility = View.GONE
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns the text of the first "path" element, or null when there is none or the input is
     * null or empty. For example, "<r><path>a/b.png</path></r>" gives "a/b.png".
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseImagePath(xmlString: String?): String? {
        if(xmlString.isNullOrEmpty()) {
            return null}
        var path: String? = null
        val xmlPullParserFactory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
        val parser: XmlPullParser = xmlPullParserFactory.newPullParser()

        parser.setInput(xmlString.reader())

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            val tagName: String?
            when (eventType) {
                /*
				 * タグから情報取得
				 */
                XmlPullParser.START_TAG -> {
                    tagName = parser.name

                    if (tagName == "path") {
                        // nextText reads the element's text, and the break stops at the first
                        // match, so later "path" tags are ignored.
                        path = parser.nextText()
                        break
                    }
                }
            }
            // Moves to the next parser event. Tags other than "path" and non-tag events are passed
            // over.
            eventType = parser.next()
        }

        return path
    }

    /**
     * 共通UI,データのセット*/
    private fun bindCouponViews() {
        // When the user is registered, the registration buttons are hidden and the field is filled
        // and locked. The explanation and terms text are set in every case.
        this.viewModel?.let { vm ->
            val isRegister = vm.isRegistered()
            if (isRegister) {
                this.registrationButtonLinearLayout.visibility = View.GONE
                this.dateOfBirthText.setText(vm.getBirthday())
                this.dateOfBirthText.isEnabled = false
            }
            this.couponExplainText.setText(vm.getCouponExplain())
            this.couponTermsOfUseText.setText(vm.getCouponTermsOfUse())
        }
    }

    /**
     * An inner class, so it can reach the fragment's views, rootActivity and the bindCouponViews
     * method.
     */
    private inner class CouponStateCollector : FlowCollector<CardEvent> {
        override suspend fun emit(value: CardEvent) {
            handleCouponState(value)
        }

        private suspend fun handleCouponState(state: CardEvent) {
            when {
                // Loading only shows the progress indicator; one of the other states hides it
                // again.
                state is CardEvent.Loading -> {
                    //ProgressBarの表示
                    rootActivity.setLoadingVisible(true)
                }

                state is CardEvent.Success<*> -> {

                    // The result is cast to String, so any other type throws here. A message other
                    // than the two listed only hides the loading indicator.
                    val message = state.result as String
                    when (message) {
                        "got_birthday_coupon", "succeeded_register_user_birthday" -> {
                            //効果のビュー設定
                            bindCouponViews()
                        }
                    }
                    // Loadingの非表示
                    rootActivity.setLoadingVisible(false)
                }

                // Loading is hidden first. A missing coupon closes the screen when OK is pressed,
                // while a failed registration keeps the screen open. Any other message only hides
                // the loading indicator.
                state is CardEvent.Failed -> {
                    // Loading の非表示
                    rootActivity.setLoadingVisible(false)

                    when (state.message) {
                        "not_found_birthday_coupon" -> {
                            //クーポンなし
                            AlertDialog.Builder(rootActivity)
                                .setTitle(getString(R.string.dialog_error_title))
                                .setMessage(getString(R.string.error_not_found_birthday_coupon))
                                .setPositiveButton(getString(R.string.dialog_button_ok)) { dialog, whichButton ->
                                    rootActivity.supportFragmentManager.popBackStack()
                                }
                                .show()
                                .setCancelable(false)
                        }

                        "failed_register_user_birthday" -> {
                            // 誕生日の登録失敗
                            AlertDialog.Builder(rootActivity)
                                .setTitle(getString(R.string.dialog_error_title))
                                .setMessage(getString(R.string.error_failed_register_user_birthday))
                                .setPositiveButton(getString(R.string.dialog_button_ok)) { dialog, whichButton ->
                                }
                                .show()
                                .setCancelable(false)
                        }
                    }
                }
            }
        }
    }
}
