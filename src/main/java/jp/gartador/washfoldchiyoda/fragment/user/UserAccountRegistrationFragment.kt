/*
 * Builds and runs a user account registration form: initViews adds the input fields and their
 * error labels to the inflated layout, then collectFormParams validates them when the register
 * button is tapped. When every check passes, the form values go to
 * UserRegistrationViewModel.register, and collectUiState turns the view model's events into a
 * loading view, navigation or an error dialog. The view references, the two gender flags and the
 * runtime keyboard spacer are shared by the handlers. onCreateView must set rootActivity and
 * viewModel before initViews reads them. onResume attaches a keyboard height observer and onPause
 * detaches it, and the observer resizes a spacer so the buttons stay above the keyboard.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.text.ParseException
import java.util.Locale
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.common.fragment.AbstractCommonFragment
import jp.gartador.washfoldchiyoda.common.method.DialogUtils
import jp.gartador.washfoldchiyoda.fragment.ui.cells.CheckBoxTextCell
import jp.gartador.washfoldchiyoda.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.washfoldchiyoda.fragment.ui.components.ButtonStyler
import jp.gartador.washfoldchiyoda.fragment.ui.components.ComponentLayouts
import jp.gartador.washfoldchiyoda.fragment.ui.components.PasswordInputField
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserRegistrationViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import util.setOnClickAction
import util.Dimens
import util.KeyboardHeightObserver
import util.PasswordValidator
import util.PreferenceStore

/**
 * Acts as the keyboard height listener, so the observer made in onResume calls
 * onKeyboardHeightChanged and onKeyboardVisibilityChanged here until onPause removes it.
 */
class UserAccountRegistrationFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener {

    /**
     * Created in onCreateView with this fragment as the ViewModelProvider owner, so it is scoped
     * to the fragment rather than to a single view.
     */
    private var viewModel: UserRegistrationViewModel? = null

    private var scrollView: NestedScrollView? = null
    private var registerLayout: ConstraintLayout? = null

    private var emailSettingsLinkText: TextView? = null

    private var emailTitleText: TextView? = null
    /**
     * Each form row keeps an input cell, a title whose colour marks an error, and a check TextView
     * that shows the error message. Only the title comes from the layout; the cell and check view
     * are built in initViews.
     */
    private var emailText: PasswordInputField? = null
    private var emailCheckTextView: TextView? = null

    private var confirmEmailTitleText: TextView? = null
    private var confirmEmailText: PasswordInputField? = null
    private var confirmEmailCheckTextView: TextView? = null

    private var passwordTitleText: TextView? = null
    private var passwordText: PasswordInputField? = null
    private var passwordCheckTextView: TextView? = null

    private var genderTitleText: TextView? = null
    private var isRequiredGenderImageView: ImageView? = null
    private var maleRadioButtonTextCell: RadioButtonTextCell? = null
    private var femaleRadioButtonTextCell: RadioButtonTextCell? = null
    private var genderCheckTextView: TextView? = null

    private var isRequiredBirthdayImageView: ImageView? = null
    private var dateOfBirthTitleText: TextView? = null
    private var dateOfBirthText: PasswordInputField? = null
    private var dateOfBirthCheckTextView: TextView? = null

    private var zipCodeTitleText: TextView? = null
    private var zipCodeText: PasswordInputField? = null
    private var zipCodeCheckTextView: TextView? = null

    private var termsOfUseAgreeText: TextView? = null
    private var termsOfUseAgreeCheckBox: CheckBoxTextCell? = null
    private var registerButton: Button? = null
    private var backButton: Button? = null

    /**
     * Only onMaleClicked and onFemaleClicked set these flags, and each handler sets one flag true
     * and the other false, so after the first tap exactly one is true. Both are false until the
     * user picks one, which collectFormParams sends as gender "0".
     */
    private var isMaleSelected = false
    private var isFemaleSelected = false

    /**
     * Created lazily by the first positive keyboard height and added to registerLayout. It is
     * nulled in onDestroyView so the next view gets its own spacer.
     */
    private var keyboardSpacerLayout: LinearLayout? = null
    /**
     * Non-null only between onResume and onPause; onPause nulls it so the next onResume builds a
     * new observer.
     */
    private var keyboardObserver: KeyboardHeightObserver? = null

    /**
     * Assigned at the start of onCreateView. As a lateinit property, reading it before that point
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var rootActivity: RootActivityImpl

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast assumes the host activity is RootActivityImpl; any other host makes it throw
        // ClassCastException.
        rootActivity = activity as RootActivityImpl
        viewModel = ViewModelProvider(this, UserRegistrationViewModel.Factory(rootActivity))
            .get(UserRegistrationViewModel::class.java)
        val v = inflater.inflate(R.layout.fragment_user_account_registration, container, false)
        // initViews runs before the view is returned, so every view field is set by the time
        // onViewCreated starts collecting events.
        initViews(v); return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection follows this view and is cancelled when it is destroyed, so a view made
            // again on return from the back stack has the only collector.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // collectUiState launches its collector as a child of this repeat scope, so the
                // collector is cancelled together with it. Because the state is CREATED, events
                // are still handled while the fragment is paused or stopped.
                collectUiState(this)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The spacer is added to the layout at runtime, so it is detached with its view. The field
        // is nulled so a later keyboard event builds a fresh spacer in the next view.
        keyboardSpacerLayout?.let { (it.parent as ViewGroup).removeView(it); keyboardSpacerLayout = null }
    }

    override fun onPause() {
        super.onPause()
        // A cancelled request never reports, so the progress indicator goes with it.
        viewModel?.clear()
        rootActivity.setLoadingVisible(false)
        // The listener is cleared before the reference is dropped, so a late report from the old
        // observer does not reach this fragment.
        keyboardObserver?.setKeyboardHeightListener(null); keyboardObserver = null
    }

    override fun onResume() {
        super.onResume(); rootActivity.refreshHeader()
        // Sets the header's left and right button type codes, then shows the header; the footer is
        // hidden on the next line for this screen.
        rootActivity.headerBar.run { setLeftButtonType(1); setLeftSubButtonType(1); setRightButtonType(4); setRightSubButtonType(4); rootActivity.setHeaderVisible(true) }
        rootActivity.setFooterVisible(false)
        // The null check keeps one observer at a time. Since onPause nulls the field, each resume
        // after a pause creates and starts a fresh one.
        if (keyboardObserver == null) {
            keyboardObserver = KeyboardHeightObserver(rootActivity).apply {
                setKeyboardHeightListener(this@UserAccountRegistrationFragment); start()
            }
        }
    }

    // ── UI 初期化 ─────────────────────────────────────
    private fun initViews(view: View) {
        val questionStore = rootActivity.registrationSettings
        // The !! requires the activity's registration settings to hold a question set before this
        // view is built. Only the first entry of its questions list is read, for the gender and
        // birthday rules.
        val questionSet = questionStore.questionSet!!
        val questionList = questionSet.questions

        scrollView = view.findViewById(R.id.root_scrollView)
        registerLayout = view.findViewById(R.id.register_constraintLayout)

        // E-mail
        emailSettingsLinkText = view.findViewById(R.id.email_settings_link_textView)
        val urlText = getString(R.string.register_email_settings_link_text)
        // The link label is wrapped in <u> and parsed as HTML so it shows underlined like a link;
        // the click handler below does the navigation.
        emailSettingsLinkText?.text = HtmlCompat.fromHtml("<u>$urlText</u>", HtmlCompat.FROM_HTML_MODE_COMPACT)
        emailSettingsLinkText!!.setOnClickAction(activity) {
            val urlString = getString(R.string.register_email_settings_url)
            // Opens the web screen through the navigator with the settings URL and the REGIST and
            // ACCESS flags that the destination reads from the bundle.
            navigator.navigate(screenName, "move_web", Bundle().apply {
                putString("MOVE_URL", urlString); putBoolean("REGIST", true); putString("ACCESS", "1")
            })
        }

        emailTitleText = view.findViewById(R.id.email_input_title_textView)
        val emailLl = view.findViewById<LinearLayout>(R.id.email_input_linearLayout)
        emailText = ButtonStyler.createEmailInputField(rootActivity).also { v ->
            emailLl.addView(v, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f))
            // The first watcher resets the row's error look on every keystroke, so a message from
            // the last register tap vanishes as soon as the user edits. The second watcher
            // refreshes the register button.
            v.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { clearErrorWithCell(emailText!!, emailTitleText!!, emailCheckTextView!!) }
            })
            v.addTextChangedListener(EmailTextWatcher())
        }
        // The error label is added to the same LinearLayout right under the input and stays GONE
        // until showErrorText makes it visible.
        emailCheckTextView = TextView(context).also { tv ->
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f); tv.gravity = Gravity.START
            emailLl.addView(tv, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f))
            tv.visibility = View.GONE
        }

        // Confirm E-mail
        confirmEmailTitleText = view.findViewById(R.id.confirm_email_input_title_textView)
        val confirmLl = view.findViewById<LinearLayout>(R.id.confirm_email_input_linearLayout)
        confirmEmailText = ButtonStyler.createEmailInputField(rootActivity).also { v ->
            confirmLl.addView(v, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f))
            v.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { clearErrorWithCell(confirmEmailText!!, confirmEmailTitleText!!, confirmEmailCheckTextView!!) }
            })
            v.addTextChangedListener(ConfirmEmailTextWatcher())
        }
        confirmEmailCheckTextView = TextView(context).also { tv ->
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f); tv.gravity = Gravity.START
            confirmLl.addView(tv, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f))
            tv.visibility = View.GONE
        }

        // Password
        passwordTitleText = view.findViewById(R.id.confirm_password_input_title_textView)
        val pwLl = view.findViewById<LinearLayout>(R.id.confirm_password_input_linearLayout)
        passwordText = ButtonStyler.createInputField(rootActivity).also { v ->
            pwLl.addView(v, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f))
            v.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { clearErrorWithCell(passwordText!!, passwordTitleText!!, passwordCheckTextView!!) }
            })
            v.addTextChangedListener(PasswordTextWatcher())
        }
        passwordCheckTextView = TextView(context).also { tv ->
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f); tv.gravity = Gravity.START
            pwLl.addView(tv, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f))
            tv.visibility = View.GONE
        }

        // Gender
        genderTitleText = view.findViewById(R.id.gender_input_title_textView)
        isRequiredGenderImageView = view.findViewById<ImageView>(R.id.is_required_gender_ImageView).apply {
            // Any non-zero requiredGender shows the required mark, while collectFormParams
            // enforces a gender only when the value is exactly 1. An empty questions list shows
            // the not-required mark.
            setImageResource(if (questionList.isNotEmpty() && questionList[0].requiredGender != 0) R.drawable.form_mark_required else R.drawable.form_mark_required_no)
        }
        val genderLl = view.findViewById<LinearLayout>(R.id.gender_input_linearLayout)
        maleRadioButtonTextCell = view.findViewById<RadioButtonTextCell>(R.id.male_radioButton).apply {
            setColors(ButtonStyler.radioButtonBackground(rootActivity), ButtonStyler.radioButtonTextColors(rootActivity))
            setText(getString(R.string.register_gender_male_text)); setMultiline(true)
            setOnClickListener { onMaleClicked() }
        }
        femaleRadioButtonTextCell = view.findViewById<RadioButtonTextCell>(R.id.female_radioButton).apply {
            setColors(ButtonStyler.radioButtonBackground(rootActivity), ButtonStyler.radioButtonTextColors(rootActivity))
            setText(getString(R.string.register_gender_female_text)); setMultiline(true)
            setOnClickListener { onFemaleClicked() }
        }
        genderCheckTextView = TextView(context).also { tv ->
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f); tv.gravity = Gravity.START
            genderLl.addView(tv, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f))
            tv.visibility = View.GONE
        }

        // Date of Birth
        dateOfBirthTitleText = view.findViewById(R.id.date_of_birth_input_title_textView)
        isRequiredBirthdayImageView = view.findViewById<ImageView>(R.id.is_required_birthday_ImageView).apply {
            // The birthday mark follows the same rule: shown for any non-zero requiredBirthday,
            // while validation enforces the field only when the value is 1.
            setImageResource(if (questionList.isNotEmpty() && questionList[0].requiredBirthday != 0) R.drawable.form_mark_required else R.drawable.form_mark_required_no)
        }
        val dobLl = view.findViewById<LinearLayout>(R.id.date_of_birth_input_linearLayout)
        val placeholder = resources.getString(R.string.register_date_format_text)
        // This field has no text watchers. Its text changes only through onDateSet, which clears
        // the row's error itself.
        dateOfBirthText = ButtonStyler.createInputField(rootActivity, placeholder, false, true).also { v ->
            dobLl.addView(v, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f))
            // A tap opens the date picker, seeded with the date already in the field.
            v.setOnClickListener { showDatePicker(it) }
        }
        dateOfBirthCheckTextView = TextView(context).also { tv ->
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f); tv.gravity = Gravity.START
            dobLl.addView(tv, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f))
            tv.visibility = View.GONE
        }

        // Zip Code
        zipCodeTitleText = view.findViewById(R.id.zip_code_input_title_textView)
        val zipLl = view.findViewById<LinearLayout>(R.id.zip_code_input_linearLayout)
        zipCodeText = ButtonStyler.createZipCodeField(rootActivity).also { v ->
            zipLl.addView(v, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f))
            v.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { clearErrorWithCell(zipCodeText!!, zipCodeTitleText!!, zipCodeCheckTextView!!) }
            })
            v.addTextChangedListener(ZipCodeTextWatcher())
        }
        zipCodeCheckTextView = TextView(context).also { tv ->
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f); tv.gravity = Gravity.START
            zipLl.addView(tv, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f))
            tv.visibility = View.GONE
        }

        // Terms of Use
        termsOfUseAgreeText = view.findViewById<TextView>(R.id.terms_of_use_agree_text_textView).apply {
            // ScrollingMovementMethod lets the terms text scroll inside its own bounds. When
            // termsOfUse() is null, the text is set to null and the view stays empty.
            movementMethod = ScrollingMovementMethod(); text = questionSet.termsOfUse()?.text()
        }
        termsOfUseAgreeCheckBox = view.findViewById<CheckBoxTextCell>(R.id.register_terms_of_use_agree_checkBox).apply {
            // The third argument is passed to CheckBoxTextCell as a colour string; its use is
            // inside that class.
            setColors(ButtonStyler.radioButtonBackground(rootActivity), ButtonStyler.radioButtonTextColors(rootActivity), "#FFFFFFFF")
            setText(getString(R.string.register_terms_of_use_agree_text))
            text.typeface = Typeface.DEFAULT_BOLD
            setOnClickListener { onTermsClicked(it) }
        }

        // Register button
        registerButton = view.findViewById<Button>(R.id.do_register_button).apply {
            setOnClickAction(activity) {
                // A null result means at least one field failed; collectFormParams has already
                // shown the errors and scrolled to the first one, so no request is sent.
                val params = collectFormParams() ?: return@setOnClickAction
                // Token choice: the token held in user_data is used when it is non-empty;
                // otherwise the value from PreferenceStore is used, and an empty string when that
                // is null too.
                val fcmToken = if (!RootActivityImpl.user_data.deviceFcm().isNullOrEmpty()) RootActivityImpl.user_data.deviceFcm()
                               else PreferenceStore.getInstance(rootActivity).deviceTokenFCM() ?: ""
                // The params entries are read with !!, so each of email, password, gender,
                // birthday and zipCode must be put by collectFormParams whenever it returns a
                // non-null map. The device ID is the platform's ANDROID_ID for this app.
                viewModel?.register(
                    ContainerAppId = rootActivity.container_app_id,
                    UserId = RootActivityImpl.user_data.user_ID,
                    mailAddress = params["email"]!!,
                    password = params["password"]!!,
                    gender = params["gender"]!!,
                    dateOfBirth = params["birthday"]!!,
                    zipCode = params["zipCode"]!!,
                    appVersion = RootActivityImpl.user_data.appVersion(),
                    device = "android",
                    deviceId = Settings.Secure.getString(rootActivity.contentResolver, Settings.Secure.ANDROID_ID),
                    deviceToken = fcmToken
                )
            }
        }
        backButton = view.findViewById<Button>(R.id.back_button).apply {
            setOnClickAction(activity) {
                rootActivity.supportFragmentManager.popBackStack()
            }
        }

        // Applies the start state: the terms box begins unchecked in the layout's default, so the
        // button starts greyed and not clickable until the user ticks it.
        updateRegisterButton()
        Dimens.post { scrollToTop() }
    }

    /**
     * Checks every field top to bottom and marks each failure on screen, so one tap shows all
     * errors instead of stopping at the first. firstErrorView records the top-most failing view,
     * and each later check only sets it while it is still null. Returns null after scrolling to
     * that view when anything failed; otherwise it returns the collected values. A blank field is
     * shown as empty first, and only non-empty text is checked for format.
     */
    private fun collectFormParams(): Map<String, String>? {
        val questionStore = rootActivity.registrationSettings
        val questionSet = questionStore.questionSet!!
        val questionList = questionSet.questions

        val params = mutableMapOf<String, String>()
        var firstErrorView: View? = null

        // ── E-mail ────────────────────────────
        val isEmailError = if (PasswordValidator.isEmpty(emailText!!.text.toString())) {
            showErrorWithCell(emailText!!, emailTitleText!!, emailCheckTextView!!, getString(R.string.error_validation_empty))
            firstErrorView = emailText!!; true
        } else if (!PasswordValidator.isValidEmail(emailText!!.text.toString())) {
            showErrorWithCell(emailText!!, emailTitleText!!, emailCheckTextView!!, getString(R.string.error_validation_email))
            firstErrorView = emailText!!; true
        } else {
            clearErrorWithCell(emailText!!, emailTitleText!!, emailCheckTextView!!)
            false
        }

        // ── Confirm E-mail ────────────────────
        val isConfirmError = if (PasswordValidator.isEmpty(confirmEmailText!!.text.toString())) {
            showErrorWithCell(confirmEmailText!!, confirmEmailTitleText!!, confirmEmailCheckTextView!!, getString(R.string.error_validation_empty))
            if (firstErrorView == null) firstErrorView = confirmEmailText!!; true
        } else if (!PasswordValidator.isValidEmail(confirmEmailText!!.text.toString())) {
            showErrorWithCell(confirmEmailText!!, confirmEmailTitleText!!, confirmEmailCheckTextView!!, getString(R.string.error_validation_email))
            if (firstErrorView == null) firstErrorView = confirmEmailText!!; true
        } else {
            clearErrorWithCell(confirmEmailText!!, confirmEmailTitleText!!, confirmEmailCheckTextView!!)
            false
        }

        // ── E-mail 一致確認 ────────────────────
        if (!isEmailError && !isConfirmError && isEmailFilled() && isConfirmEmailFilled()) {
            if (emailText!!.text.toString() == confirmEmailText!!.text.toString()) {
                params["email"] = emailText!!.text.toString()
            } else {
                showErrorWithCell(emailText!!, emailTitleText!!, emailCheckTextView!!, getString(R.string.error_validation_mismatch_email))
                firstErrorView = emailText!!
                showErrorWithCell(confirmEmailText!!, confirmEmailTitleText!!, confirmEmailCheckTextView!!, getString(R.string.error_validation_mismatch_email))
            }
        }

        // ── Password ─────────────────────────
        if (PasswordValidator.isEmpty(passwordText!!.text.toString())) {
            showErrorWithCell(passwordText!!, passwordTitleText!!, passwordCheckTextView!!, getString(R.string.error_validation_empty))
            if (firstErrorView == null) firstErrorView = passwordText!!
        } else if (!PasswordValidator.isValidPassword(passwordText!!.text.toString(), 8, 20)) {
            showErrorWithCell(passwordText!!, passwordTitleText!!, passwordCheckTextView!!, getString(R.string.error_validation_password))
            if (firstErrorView == null) firstErrorView = passwordText!!
        } else {
            clearErrorWithCell(passwordText!!, passwordTitleText!!, passwordCheckTextView!!)
            params["password"] = passwordText!!.text.toString()
        }

        // ── Gender ────────────────────────────
        if (questionList.isNotEmpty() && questionList[0].requiredGender == 1) {
            if (!isGenderSelected()) {
                showErrorState(genderTitleText!!, genderCheckTextView!!, getString(R.string.error_validation_require_gender))
                if (firstErrorView == null) firstErrorView = genderTitleText!!
            } else {
                // Gender codes sent to the server: male "1", female "2", nothing selected "0".
                val g = if (isMaleSelected) "1" else if (isFemaleSelected) "2" else "0"
                params["gender"] = g
                clearErrorState(genderTitleText!!, genderCheckTextView!!)
            }
        } else {
            // Any status but 1, or no question, leaves gender optional: what is selected is sent.
            val g = if (isMaleSelected) "1" else if (isFemaleSelected) "2" else "0"
            params["gender"] = g
            clearErrorState(genderTitleText!!, genderCheckTextView!!)
        }

        // ── Date of Birth ─────────────────────
        if (questionList.isNotEmpty() && questionList[0].requiredBirthday == 1) {
            if (PasswordValidator.isEmpty(dateOfBirthText!!.text.toString())) {
                showErrorWithCell(dateOfBirthText!!, dateOfBirthTitleText!!, dateOfBirthCheckTextView!!, getString(R.string.error_validation_empty))
                if (firstErrorView == null) firstErrorView = dateOfBirthText!!
            } else if (isDateOfBirthFilled()) {
                params["birthday"] = dateOfBirthText!!.text.toString()
                clearErrorWithCell(dateOfBirthText!!, dateOfBirthTitleText!!, dateOfBirthCheckTextView!!)
            } else {
                showErrorWithCell(dateOfBirthText!!, dateOfBirthTitleText!!, dateOfBirthCheckTextView!!, getString(R.string.error_validation_require_birthday))
                if (firstErrorView == null) firstErrorView = dateOfBirthText!!
            }
        } else {
            // When birthday is optional, the field text is sent as it stands, which is an empty
            // string if no date was picked.
            params["birthday"] = dateOfBirthText!!.text.toString()
            clearErrorWithCell(dateOfBirthText!!, dateOfBirthTitleText!!, dateOfBirthCheckTextView!!)
        }

        // ── Zip Code ──────────────────────────
        if (PasswordValidator.isEmpty(zipCodeText!!.text.toString())) {
            showErrorWithCell(zipCodeText!!, zipCodeTitleText!!, zipCodeCheckTextView!!, getString(R.string.error_validation_empty))
            if (firstErrorView == null) firstErrorView = zipCodeText!!
        } else if (!PasswordValidator.isValidDigits(zipCodeText!!.text.toString(), 7)) {
            showErrorWithCell(zipCodeText!!, zipCodeTitleText!!, zipCodeCheckTextView!!, getString(R.string.error_validation_zip_code))
            if (firstErrorView == null) firstErrorView = zipCodeText!!
        } else {
            params["zipCode"] = zipCodeText!!.text.toString()
            clearErrorWithCell(zipCodeText!!, zipCodeTitleText!!, zipCodeCheckTextView!!)
        }

        if (firstErrorView != null) {
            // Example: if only the password fails, firstErrorView is passwordText, so the scroll
            // centres that row and register is not called.
            scrollToView(scrollView!!, firstErrorView)
            return null
        }
        return params
    }

    /**
     * Puts a row back in its normal look: the cell goes to its empty or filled style, the title
     * turns black, and the message is hidden.
     */
    private fun clearErrorWithCell(cell: PasswordInputField, title: TextView, check: TextView) {
        updateCellError(cell)
        title.setTextColor(resources.getColor(R.color.colorBlack, null))
        check.visibility = View.GONE
    }

    /**
     * Marks a row as failed with the error line colour on both the title and the message, then
     * switches the cell to its error style.
     */
    private fun showErrorWithCell(cell: PasswordInputField, title: TextView, check: TextView, text: String) {
        title.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(check, text, resources.getColor(R.color.colorEditTextErrorLine, null))
        cell.showErrorState()
    }

    /**
     * These two are the variants for the gender row, which has a title and message but no input
     * cell to restyle.
     */
    private fun clearErrorState(title: TextView, check: TextView) {
        title.setTextColor(resources.getColor(R.color.colorBlack, null)); check.visibility = View.GONE
    }
    private fun showErrorState(title: TextView, check: TextView, text: String) {
        title.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(check, text, resources.getColor(R.color.colorEditTextErrorLine, null))
    }

    private fun isDateOfBirthFilled() = !TextUtils.isEmpty(dateOfBirthText!!.text)
    private fun isEmailFilled() = !TextUtils.isEmpty(emailText!!.text)
    private fun isConfirmEmailFilled() = !TextUtils.isEmpty(confirmEmailText!!.text)
    /**
     * Non-short-circuit `or` on two Booleans; it gives the same result as || here, because neither
     * side has side effects.
     */
    private fun isGenderSelected() = isMaleSelected or isFemaleSelected

    /**
     * PasswordInputField のスタイルをテキストの有無に応じて切り替える
     */
    private fun updateCellError(cell: PasswordInputField) {
        // The cell text is read here, so after a reset the style tracks the current content rather
        // than the last validation.
        if (cell.text.isNullOrEmpty()) {
            cell.showEmptyState()
        } else {
            cell.showInputState()
        }
    }

    /**
     * The enabled state depends only on the terms check box; the text watchers call this too, but
     * field contents do not change the result. When disabled, the button keeps its click handler
     * and only isClickable is turned off.
     */
    private fun updateRegisterButton() {
        if (termsOfUseAgreeCheckBox!!.isChecked()) {
            ButtonStyler.applyStyle(rootActivity, registerButton!!)
            registerButton!!.isClickable = true
        } else {
            registerButton!!.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            registerButton!!.setTextColor(Color.parseColor("#A2A2A2"))
            registerButton!!.isClickable = false
        }
    }

    private fun updateGenderRadio() {
        // Female is set to the opposite of male, so the two cells always show opposite states once
        // this runs. That matches the flags, because both handlers leave exactly one of them true.
        maleRadioButtonTextCell!!.setChecked(isMaleSelected, true)
        femaleRadioButtonTextCell!!.setChecked(!isMaleSelected, true)
    }

    // ── イベントハンドラ ──────────────────────────────
    private fun onMaleClicked() {
        // Tapping the already selected option does nothing, so a choice can be switched but never
        // cleared.
        if (isMaleSelected) return
        isMaleSelected = true; isFemaleSelected = false; updateGenderRadio()
    }

    private fun onFemaleClicked() {
        if (isFemaleSelected) return
        isMaleSelected = false; isFemaleSelected = true; updateGenderRadio()
    }

    private fun onTermsClicked(view: View) {
        val cell = view as CheckBoxTextCell
        // The cell's checked state is toggled by hand here, and updateRegisterButton then reads it
        // back to enable or disable the button.
        cell.setChecked(!cell.isChecked(), true)
        updateRegisterButton()
    }

    private fun showDatePicker(view: View) {
        // The picker starts on today. When the field already holds a date, that date is parsed
        // with the yyyy/MM/dd pattern and used instead. If parsing fails, the exception is printed
        // and cal keeps today's date, which is what gets read again on the following line.
        val cal = Calendar.getInstance()
        var y = cal.get(Calendar.YEAR); var m = cal.get(Calendar.MONTH); var d = cal.get(Calendar.DATE)
        val currentStr = (view as EditText).text.toString()
        if (currentStr != "") {
            try { cal.time = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).parse(currentStr) } catch (e: ParseException) { e.printStackTrace() }
            y = cal.get(Calendar.YEAR); m = cal.get(Calendar.MONTH); d = cal.get(Calendar.DATE)
        }
        val maxCal = Calendar.getInstance()
        // The listener is passed as null to the constructor and set afterwards through
        // setOnDateSetListener. maxDate is the current time, so future dates cannot be picked. The
        // empty title and hidden calendar view leave only the spinner in the Holo light theme.
        DatePickerDialog(rootActivity, DatePickerDialog.THEME_HOLO_LIGHT, null, y, m, d).run {
            datePicker.maxDate = maxCal.timeInMillis; setTitle(""); datePicker.calendarViewShown = false
            setOnDateSetListener { dp, year, month, day -> onDateSet(dp, year, month, day) }; show()
        }
    }

    private fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months start at 0, hence month + 1. For example, year 1990, month 0 and day 5
        // produce "1990/1/5"; %s adds no zero padding.
        dateOfBirthText!!.setText(String.format("%s/%s/%s", year, month + 1, dayOfMonth))
        clearErrorWithCell(dateOfBirthText!!, dateOfBirthTitleText!!, dateOfBirthCheckTextView!!)
    }

    private fun scrollToTop() { scrollView?.scrollTo(0, 0) }

    /**
     * Scrolls so the view lands mid-screen. For example, if the view sits 1200 px below the top of
     * the scroll content and the scroll view is 800 px tall, the scroll target is 1200 - 400 =
     * 800.
     */
    private fun scrollToView(scrollView: NestedScrollView, view: View) {
        val pt = Point(); accumulateOffset(scrollView, view.parent, view, pt)
        scrollView.smoothScrollTo(0, pt.y - (scrollView.bottom - scrollView.top) / 2)
    }

    /**
     * Adds each view's left/top to total while walking up the parents, stopping after the child
     * whose parent is the ancestor. The view must lie inside the ancestor, since the walk stops
     * only there, and every parent on the way must be a ViewGroup for the cast.
     */
    private tailrec fun accumulateOffset(ancestor: ViewGroup, parent: ViewParent, child: View, total: Point) {
        val pvg = parent as ViewGroup
        total.x += child.left; total.y += child.top
        if (pvg == ancestor) return
        accumulateOffset(ancestor, pvg.parent, pvg, total)
    }

    /**
     * Makes the error label visible with the given message and colour. It is public, unlike the
     * other helpers.
     */
    fun showErrorText(textView: TextView, errorText: String, color: Int) {
        textView.visibility = View.VISIBLE; textView.text = errorText; textView.setTextColor(color)
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        Log.d(screenName, "onNotifyKeyboardHeightChanged in pixels: $height")
        // A positive height either resizes the existing spacer or builds one. The spacer is pinned
        // to the bottom of registerLayout, and the buttons row is tied to its top, so the buttons
        // ride just above the keyboard.
        if (height > 0) {
            keyboardSpacerLayout?.let { it.layoutParams = it.layoutParams.apply { this.height = height } }
                ?: LinearLayout(rootActivity).apply {
                    this.orientation = LinearLayout.VERTICAL; layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                    id = View.generateViewId(); registerLayout?.addView(this)
                    // The ConstraintSet is cloned after addView, so the new spacer's id is already
                    // part of the layout when its constraints are applied.
                    ConstraintSet().apply {
                        clone(registerLayout)
                        connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                        connect(R.id.buttons_linearLayout, ConstraintSet.BOTTOM, id, ConstraintSet.TOP)
                        applyTo(registerLayout)
                    }
                    keyboardSpacerLayout = this
                }
        } else {
            // When the keyboard hides, the spacer is shrunk to zero height but stays in the
            // layout, so the buttons fall back to the bottom and the next positive height reuses
            // the same spacer.
            keyboardSpacerLayout?.let { it.layoutParams = it.layoutParams.apply { this.height = 0 } }
        }
    }

    override fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        // When the keyboard hides, focus moves to the form layout instead of another input.
        if (!isVisible) registerLayout?.requestFocus()
    }

    // ── 登録結果 ──────────────────────────────────────
    /**
     * Shows the view model's events: the loading view while registering, the authentication
     * complete screen on success, and the error in a dialog on failure.
     */
    private fun collectUiState(scope: CoroutineScope) {
        scope.launch {
            viewModel?.eventFlow?.collect { state ->
                when (state) {
                    is CardEvent.Loading -> rootActivity.setLoadingVisible(true)
                    is CardEvent.Completed -> {
                        rootActivity.setLoadingVisible(false)
                        // On success the loading view is hidden and the navigator opens the
                        // completion screen with COMPLETE_TYPE 0.
                        navigator.navigate(screenName, "move_user_account_change_complete", Bundle().apply { putInt("COMPLETE_TYPE", 0) })
                    }
                    is CardEvent.Failed -> {
                        rootActivity.setLoadingVisible(false)
                        // A Failed event whose message is exactly "403" shows the authentication
                        // error dialog, and its OK button pops this screen off the back stack. Any
                        // other message is shown as-is in a plain alert.
                        if (state.message == "403") {
                            AlertDialog.Builder(rootActivity)
                                .setTitle(getString(R.string.dialog_error_title))
                                .setMessage(getString(R.string.error_login_authentication))
                                .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ -> rootActivity.supportFragmentManager.popBackStack() }
                                .show()
                                .setCancelable(false)
                        } else {
                            DialogUtils.showAlertDialog(rootActivity, getString(R.string.dialog_error_title), state.message, getString(R.string.dialog_button_ok))
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /** Each field's watcher refreshes the register button once its text has changed. */
    private open inner class RegisterButtonTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { updateRegisterButton() }
    }

    /**
     * The four subclasses add no behaviour of their own, so each field's second watcher only
     * refreshes the register button.
     */
    private inner class EmailTextWatcher : RegisterButtonTextWatcher()
    private inner class ConfirmEmailTextWatcher : RegisterButtonTextWatcher()
    private inner class PasswordTextWatcher : RegisterButtonTextWatcher()
    private inner class ZipCodeTextWatcher : RegisterButtonTextWatcher()
}
