/*
 * Lets the user edit a profile form (name, kana readings, gender, birthday, postal code, address,
 * phone) whose required marks and rules come from questions[0] of the registration settings.
 * onCreateView binds the view model, starts a profile fetch, inflates the layout and builds the
 * inputs in code; onViewCreated refills the form whenever the view model emits CardEvent.Success.
 * Text watchers clear error styling and re-evaluate the register button as the user edits.
 * Register runs buildProfile, which validates in form order, and sends the result under "profile"
 * via updateProfile. Between onResume and onPause a keyboard observer resizes a spacer that keeps
 * the buttons above the keyboard.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.common.fragment.AbstractCommonFragment
import jp.gartador.washfoldchiyoda.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.washfoldchiyoda.fragment.ui.components.ButtonStyler
import jp.gartador.washfoldchiyoda.fragment.ui.components.ComponentLayouts
import jp.gartador.washfoldchiyoda.fragment.ui.components.PasswordInputField
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserAccountViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject
import util.KeyboardHeightObserver
import util.PasswordValidator
import util.setOnClickAction
import java.text.ParseException
import java.util.Locale

/**
 * Implements KeyboardHeightListener so the observer created in onResume can report keyboard height
 * and visibility here. Most views are lateinit and are assigned by the init methods that initViews
 * calls, so any path that reads them, including updateRegisterButton and the text watchers, must
 * not run before initViews has finished.
 */
class UserAccountEditFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener {
    private lateinit var nameTitleText: TextView
    private lateinit var lastNameText: PasswordInputField
    private lateinit var firstNameText: PasswordInputField
    private lateinit var nameCheckTextView: TextView

    private lateinit var nameKanaTitleText: TextView
    private lateinit var lastNameKanaText: PasswordInputField
    private lateinit var firstNameKanaText: PasswordInputField
    private lateinit var nameKanaCheckTextView: TextView

    private lateinit var genderTitleText: TextView
    private lateinit var isRequiredGenderImageView: ImageView
    private lateinit var maleRadioButtonTextCell: RadioButtonTextCell
    private lateinit var femaleRadioButtonTextCell: RadioButtonTextCell
    private lateinit var genderCheckTextView: TextView

    /**
     * Gender selection state. The click handlers set exactly one of isMale and isFemale to true;
     * both false means nothing has been chosen yet, which isGenderSelected reports as false and
     * buildProfile sends as "0".
     */
    private var isMale: Boolean = false
    private var isFemale: Boolean = false

    private lateinit var dateOfBirthTitleText: TextView
    private lateinit var isRequiredBirthdayImageView: ImageView
    private lateinit var dateOfBirthText: PasswordInputField
    private lateinit var dateOfBirthCheckTextView: TextView

    private lateinit var zipCodeTitleText: TextView
    private lateinit var zipCodeText: PasswordInputField
    private lateinit var zipCodeCheckTextView: TextView

    private lateinit var prefecturesCodeTitleText: TextView
    private lateinit var isRequiredPrefecturesCodeImageView: ImageView
    private lateinit var prefecturesCodeText: PasswordInputField
    private lateinit var prefecturesCodeCheckTextView: TextView

    private lateinit var addressCityTitleText: TextView
    private lateinit var isRequiredAddressCityImageView: ImageView
    private lateinit var addressCityText: PasswordInputField
    private lateinit var addressCityCheckTextView: TextView

    private lateinit var addressStreetTitleText: TextView
    private lateinit var isRequiredAddressStreetImageView: ImageView
    private lateinit var addressStreetText: PasswordInputField
    private lateinit var addressStreetCheckTextView: TextView

    private lateinit var addressBuildingTitleText: TextView
    private lateinit var isRequiredAddressBuildingImageView: ImageView
    private lateinit var addressBuildingText: PasswordInputField
    private lateinit var addressBuildingCheckTextView: TextView

    private lateinit var telTitleText: TextView
    private lateinit var isRequiredTelImageView: ImageView
    private lateinit var telText: PasswordInputField
    private lateinit var telCheckTextView: TextView

    private lateinit var registerButton: Button
    private lateinit var backButton: Button

    /**
     * Created in onCreateView through UserAccountViewModel.Factory; while it is null, the ?. calls
     * make fetches, updates, cancellation and event collection do nothing.
     */
    private var viewModel: UserAccountViewModel? = null
    private var registerConstraintLayout: ConstraintLayout? = null
    /**
     * Bottom spacer added to registerConstraintLayout on the first positive keyboard height; later
     * heights resize it instead of adding another. onDestroyView detaches it and resets this to
     * null, so a recreated view gets a fresh spacer.
     */
    private var keyboardSpacerLayout: LinearLayout? = null
    /**
     * Set in onPause when no profile had arrived yet; onResume consumes it and fetches again,
     * since onPause also calls cancelJobs on the view model.
     */
    private var refetchOnResume = false

    /**
     * Non-null only between onResume and onPause: onResume creates and starts it when null, and
     * onPause detaches this fragment as listener and drops the reference.
     */
    private var keyboardObserver: KeyboardHeightObserver? = null
    /**
     * Assigned in onCreateView by casting activity, which throws ClassCastException if the host is
     * not a RootActivityImpl. The init methods and updateRegisterButton read it, so it has to be
     * set before initViews runs.
     */
    private lateinit var rootActivity: RootActivityImpl

    /**
     * The name counts as complete only when the last and first name and both kana fields pass
     * their checks; updateRegisterButton uses this as its single name condition.
     */
    private fun isNameFilled(): Boolean {
        return isLastNameFilled() && isFirstNameFilled() && isLastNameKanaFilled() && isFirstNameKanaFilled()
    }

    /**
     * isNullOrBlank already covers the empty case, so the result is true exactly when the text has
     * at least one non-whitespace character; "  " counts as not filled. The other isXFilled checks
     * follow the same pattern except isZipCodeFilled.
     */
    private fun isDateOfBirthFilled(): Boolean {
        return !(dateOfBirthText.text.isNullOrEmpty() or dateOfBirthText.text.isNullOrBlank())
    }

    private fun isFirstNameFilled(): Boolean {
        return !(firstNameText.text.isNullOrEmpty() or firstNameText.text.isNullOrBlank())
    }

    private fun isGenderSelected(): Boolean {
        return isMale || isFemale
    }

    private fun isLastNameKanaFilled(): Boolean {
        return !(lastNameKanaText.text.isNullOrEmpty() or lastNameKanaText.text.isNullOrBlank())
    }

    private fun isFirstNameKanaFilled(): Boolean {
        return !(firstNameKanaText.text.isNullOrEmpty() or firstNameKanaText.text.isNullOrBlank())
    }

    private fun isLastNameFilled(): Boolean {
        return !(lastNameText.text.isNullOrEmpty() or lastNameText.text.isNullOrBlank())
    }

    /**
     * Unlike the other checks this uses TextUtils.isEmpty, so whitespace such as " " counts as
     * filled; the digit rule is applied later by buildProfile, not here.
     */
    private fun isZipCodeFilled(): Boolean {
        return !TextUtils.isEmpty(zipCodeText.text)
    }

    private fun isTelFilled(): Boolean {
        return !(telText.text.isNullOrEmpty() or telText.text.isNullOrBlank())
    }

    private fun isPrefectureFilled(): Boolean {
        return !(prefecturesCodeText.text.isNullOrEmpty() or prefecturesCodeText.text.isNullOrBlank())
    }

    private fun isAddressCityFilled(): Boolean {
        return !(addressCityText.text.isNullOrEmpty() or addressCityText.text.isNullOrBlank())
    }

    /**
     * The address group that updateRegisterButton requires when requiredAddress is 1: prefecture,
     * city and street. Building is left out, so it never blocks registration.
     */
    private fun isAddressFilled(): Boolean {
        return isPrefectureFilled() && isAddressCityFilled() && isAddressStreetFilled()
    }

    private fun isAddressStreetFilled(): Boolean {
        return !(addressStreetText.text.isNullOrEmpty() or addressStreetText.text.isNullOrBlank())
    }

    /**
     * Decides only whether buildProfile includes address_building; the building line has no
     * required setting in this form.
     */
    private fun isAddressBuildingFilled(): Boolean {
        return !(addressBuildingText.text.isNullOrEmpty() or addressBuildingText.text.isNullOrBlank())
    }

    /**
     * Null text is treated like empty text: a cleared or never-filled field gets the empty look
     * and anything else the input look. These two PasswordInputField states are chosen nowhere
     * else.
     */
    private fun updateFieldState(field: PasswordInputField) {
        if (field.text.isNullOrEmpty()) {
            field.showEmptyState()
        } else {
            field.showInputState()
        }
    }

    /**
     * Undoes setFieldError: resets the field look by its content, restores the title to black and
     * hides the message. The text watchers call it on every change, so an error disappears as soon
     * as the user edits that field; the name and kana rows share one title and message between two
     * fields, so editing either clears the row's error.
     */
    private fun markFieldValid(field: PasswordInputField, titleText: TextView, checkTextView: TextView) {
        updateFieldState(field)
        titleText.setTextColor(resources.getColor(R.color.colorBlack, null))
        checkTextView.visibility = View.GONE
    }

    /**
     * Marks a failed field: title and message in the error-line colour, message made visible,
     * field switched to its error state. buildProfile calls it for the first failing field just
     * before returning null.
     */
    private fun setFieldError(
        field: PasswordInputField,
        titleText: TextView,
        errorTextView: TextView,
        errorMessage: String
    ) {
        titleText.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showError(errorTextView, errorMessage, resources.getColor(R.color.colorEditTextErrorLine, null))
        field.showErrorState()
    }

    /**
     * Recomputes the register button's look and clickability from the current inputs and the
     * requirement flags in questions[0]; a flag of 1 makes the matching input required and any
     * other value leaves it optional here. It runs from the text watchers, the gender and date
     * handlers, the prefecture dialog, initViews and populateFields, and the !! on questionSet
     * throws if the settings have none.
     */
    private fun updateRegisterButton() {
        val questionSet = rootActivity.registrationSettings.questionSet!!
        // The four flags are read from questions[0], so the question list must hold at least one
        // entry or this index throws.
        val isGenderErrorRequired = (questionSet.questions[0].requiredGender == 1 && !isGenderSelected())
        val isDateOfBirthErrorRequired = (questionSet.questions[0].requiredBirthday == 1 && !isDateOfBirthFilled())
        val isTelErrorRequired = (questionSet.questions[0].requiredTel == 1 && !isTelFilled())
        val isAddressErrorRequired = (questionSet.questions[0].requiredAddress == 1 && !isAddressFilled())
        // The postal code is required whatever the settings say, but only as non-empty text; a
        // non-empty but malformed code still enables the button and is then rejected by the
        // isValidDigits check in buildProfile.
        val isZipCodeError = !isZipCodeFilled()

        // Example: requiredTel = 0 with an empty phone and everything else filled gives
        // isTelErrorRequired = false, so the button turns active; with requiredTel = 1 the same
        // input keeps it gray.
        if (!isNameFilled() || isGenderErrorRequired || isDateOfBirthErrorRequired ||
            isAddressErrorRequired || isTelErrorRequired || isZipCodeError
        ) {
            registerButton.background =
                ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            registerButton.setTextColor(Color.parseColor("#A2A2A2"))
            // The inactive state is both a gray drawable with #A2A2A2 text and isClickable =
            // false; the active branch restores the shared ButtonStyler style and clickability.
            registerButton.isClickable = false
        } else {
            ButtonStyler.applyStyle(rootActivity, registerButton)
            registerButton.isClickable = true
        }
    }

    /**
     * Validates the form top to bottom (last name, first name, both kana, gender, birthday, postal
     * code, prefecture, city, street, building, phone) and returns null at the first failure after
     * showing its error, so fields after it keep whatever state they had. Fields that pass are
     * marked valid and copied into the JSON under snake_case keys; optional text fields left empty
     * are omitted rather than sent as empty strings.
     */
    private fun buildProfile(): JSONObject? {
        // バリデーション
        // 未入力項目のエラー表示
        // 各項目の入力項目状態
        val questionSet = rootActivity.registrationSettings.questionSet!!
        val profile = JSONObject()

        // The four name checks run whatever the question settings say; names are mandatory in this
        // form.
        if (!isLastNameFilled()) {
            setFieldError(lastNameText, nameTitleText, nameCheckTextView, getString(R.string.error_validation_name))
            return null
        }
        markFieldValid(lastNameText, nameTitleText, nameCheckTextView)
        profile.put("last_name", lastNameText.text.toString())

        if (!isFirstNameFilled()) {
            setFieldError(firstNameText, nameTitleText, nameCheckTextView, getString(R.string.error_validation_name))
            return null
        }
        markFieldValid(firstNameText, nameTitleText, nameCheckTextView)
        profile.put("first_name", firstNameText.text.toString())

        if (!isLastNameKanaFilled()) {
            setFieldError(
                lastNameKanaText,
                nameKanaTitleText,
                nameKanaCheckTextView,
                getString(R.string.error_validation_name_kana)
            )
            return null
        }
        markFieldValid(lastNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
        profile.put("last_name_kana", lastNameKanaText.text.toString())

        if (!isFirstNameKanaFilled()) {
            setFieldError(
                firstNameKanaText,
                nameKanaTitleText,
                nameKanaCheckTextView,
                getString(R.string.error_validation_name_kana)
            )
            return null
        }
        markFieldValid(firstNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
        profile.put("first_name_kana", firstNameKanaText.text.toString())

        // Gender is handled only for requiredGender 1 or 0; with any other value neither branch
        // runs and "gender" is left out of the profile.
        if (questionSet.questions[0].requiredGender == 1) {
            if (!isGenderSelected()) {
                setGenderError(genderTitleText, genderCheckTextView, getString(R.string.error_validation_require_gender))
                return null
            }
            // Maps the selection to the sent code: male "1", female "2", neither "0". In this
            // required branch isGenderSelected has just passed, so the result is "1" or "2"; the
            // optional branch below can send "0".
            val gender = if (!isMale && !isFemale) "0" else if (isMale) "1" else "2"
            profile.put("gender", gender)
            setGenderValid(genderTitleText, genderCheckTextView)
        } else if (questionSet.questions[0].requiredGender == 0) {
            // 任意
            val gender = if (!isMale && !isFemale) "0" else if (isMale) "1" else "2"
            profile.put("gender", gender)
            setGenderValid(genderTitleText, genderCheckTextView)
        }

        // A birthday loaded from the server disables this field in populateFields, and then this
        // whole block is skipped, so "birthday" is not sent. A requiredBirthday other than 1 or 0
        // also skips it.
        if (dateOfBirthText.isEnabled) {
            if (questionSet.questions[0].requiredBirthday == 1) {
                if (!isDateOfBirthFilled()) {
                    setFieldError(
                        dateOfBirthText,
                        dateOfBirthTitleText,
                        dateOfBirthCheckTextView,
                        getString(R.string.error_validation_require_birthday)
                    )
                    return null
                }
                markFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
                profile.put("birthday", dateOfBirthText.getText().toString())
            } else if (questionSet.questions[0].requiredBirthday == 0) {
                // 任意
                if (isDateOfBirthFilled()) {
                    markFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
                    profile.put("birthday", dateOfBirthText.getText().toString())
                }
            }
        }

        // The postal code must pass PasswordValidator.isValidDigits with 7 before any address
        // field is looked at, whatever the required flags say; on failure nothing after it is
        // validated.
        if (!PasswordValidator.isValidDigits(zipCodeText.text.toString(), 7)) {
            setFieldError(zipCodeText, zipCodeTitleText, zipCodeCheckTextView, getString(R.string.error_validation_zip_code))
            return null
        } else {
            profile.put("zip_code", zipCodeText.text.toString())
            markFieldValid(zipCodeText, zipCodeTitleText, zipCodeCheckTextView)
        }

        // The required flag only guards emptiness here; the lookup below runs for an optional,
        // empty prefecture as well.
        if (questionSet.questions[0].requiredAddress == 1) {
            if (!isPrefectureFilled()) {
                setFieldError(
                    prefecturesCodeText,
                    prefecturesCodeTitleText,
                    prefecturesCodeCheckTextView,
                    getString(R.string.error_validation_require_prefectures_code)
                )
                return null
            }
        }
        // The field holds a display name picked from R.array.prefectures, and the sent
        // prefecture_code is that name's index in the array, found by linear search. Example:
        // picking the entry at index 12 sends 12; text that matches no entry adds no key and
        // leaves the field's state unchanged.
        val prefecturesCode = prefecturesCodeText.text.toString()
        val prefectures = resources.getStringArray(R.array.prefectures)
        for (i in prefectures.indices) {
            if (prefecturesCode == prefectures[i]) {
                profile.put("prefecture_code", i)
                markFieldValid(prefecturesCodeText, prefecturesCodeTitleText, prefecturesCodeCheckTextView)
                break
            }
        }

        if (questionSet.questions[0].requiredAddress == 1) {
            if (!isAddressCityFilled()) {
                setFieldError(
                    addressCityText,
                    addressCityTitleText,
                    addressCityCheckTextView,
                    getString(R.string.error_validation_require_address_city)
                )
                return null
            }
        }
        // Required and optional cases meet here: the value is sent and the error cleared only when
        // the city has non-blank text, so an optional empty city is omitted.
        if (isAddressCityFilled()) {
            profile.put("address_city", addressCityText.text.toString())
            markFieldValid(addressCityText, addressCityTitleText, addressCityCheckTextView)
        }

        if (questionSet.questions[0].requiredAddress == 1) {
            if (!isAddressStreetFilled()) {
                setFieldError(
                    addressStreetText,
                    addressStreetTitleText,
                    addressStreetCheckTextView,
                    getString(R.string.error_validation_require_address_street)
                )
                return null
            }
        }
        if (isAddressStreetFilled()) {
            profile.put("address_street", addressStreetText.text.toString())
            markFieldValid(addressStreetText, addressStreetTitleText, addressStreetCheckTextView)
        }

        // The building line has no validation and no markFieldValid call; it is copied only when
        // non-blank.
        if (isAddressBuildingFilled()) {
            profile.put("address_building", addressBuildingText.text.toString())
        }

        // Same pattern as gender and birthday: 1 means required, 0 optional and sent only when
        // filled, and any other requiredTel value leaves "tel" out.
        if (questionSet.questions[0].requiredTel == 1) {
            if (!isTelFilled()) {
                setFieldError(telText, telTitleText, telCheckTextView, getString(R.string.error_validation_require_tel))
                return null
            }
            markFieldValid(telText, telTitleText, telCheckTextView)
            profile.put("tel", telText.text.toString())
        } else if (questionSet.questions[0].requiredTel == 0) {
            // 任意
            if (isTelFilled()) {
                markFieldValid(telText, telTitleText, telCheckTextView)
                profile.put("tel", telText.text.toString())
            }
        }

        // Returned to the register click handler, which wraps it as {"profile": ...}; a null
        // return there means an error is on screen and nothing is sent.
        return profile
    }

    /**
     * Builds the last and first name inputs in code, adds them to the layout's containers and
     * appends one shared message TextView under them, hidden at first. Both watchers on each input
     * read views assigned later (nameCheckTextView here, registerButton in initViews); that works
     * because setting a hint does not fire text watchers and no text is set before initViews has
     * finished.
     */
    private fun initNameFields(view: View) {
        nameTitleText = view.findViewById<TextView>(R.id.name_input_title_textView)

        // 姓入力欄
        val lastNameInputLinearLayout =
            view.findViewById<LinearLayout>(R.id.last_name_input_linearLayout)
        // ButtonStyler builds the PasswordInputField; the meaning of the 10 and false arguments is
        // defined there.
        lastNameText = ButtonStyler.createTextField(
            rootActivity,
            10,
            false
        )
        lastNameText.hint =
            rootActivity.resources.getString(R.string.change_customer_last_name_text)
        lastNameInputLinearLayout.addView(
            lastNameText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.0f,
                20f,
                7f,
                0f
            )
        )
        // Runs markFieldValid on every change, including text set by populateFields, so loading a
        // profile also clears an error left on this row.
        lastNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                this@UserAccountEditFragment.markFieldValid(lastNameText, nameTitleText, nameCheckTextView)
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        // A second watcher rather than a second callback in the first: for each edit the platform
        // calls onTextChanged on all watchers first, so markFieldValid runs before this
        // afterTextChanged recomputes the button.
        lastNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    this@UserAccountEditFragment.updateRegisterButton()
                }
            }
        })
        val firstNameInputLinearLayout =
            view.findViewById<LinearLayout>(R.id.first_name_input_linearLayout)
        firstNameText = ButtonStyler.createTextField(
            rootActivity,
            10,
            false
        )
        firstNameText.hint =
            rootActivity.resources.getString(R.string.change_customer_first_name_text)
        firstNameInputLinearLayout.addView(
            firstNameText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                7.0f,
                20.0f,
                0.0f,
                0.0f
            )
        )
        // 入力状態の更新
        firstNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                this@UserAccountEditFragment.markFieldValid(firstNameText, nameTitleText, nameCheckTextView)
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        // 入力状態の更新
        firstNameText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    this@UserAccountEditFragment.updateRegisterButton()
                }
            }
        })

        val nameContainerLinearLayout =
            view.findViewById<LinearLayout>(R.id.name_container_linearLayout)
        // The message view is created with this.context and appended at the end of the name
        // container, below both inputs, so one message serves both name fields.
        nameCheckTextView = TextView(this.context)
        nameCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        nameCheckTextView.setGravity(Gravity.START)
        nameContainerLinearLayout.addView(
            nameCheckTextView,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        nameCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Mirrors initNameFields for the kana readings; besides the layout parameters, it differs in
     * its layout ids, hints, the true argument to createTextField and the shared
     * nameKanaCheckTextView.
     */
    private fun initNameKanaFields(view: View) {
        nameKanaTitleText = view.findViewById<TextView>(R.id.name_kana_input_title_textView)

        // ふりがな入力欄ここから
        val lastNameKanaLayout = view.findViewById<LinearLayout>(R.id.last_name_kana_input_linearLayout)
        lastNameKanaText = ButtonStyler.createTextField(
            rootActivity,
            10,
            true
        )
        lastNameKanaText.hint =
            rootActivity.resources.getString(R.string.change_customer_last_name_kana_text)
        lastNameKanaLayout.addView(
            lastNameKanaText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.0f,
                20f,
                0f,
                0f
            )
        )
        lastNameKanaText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                this@UserAccountEditFragment.markFieldValid(lastNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        lastNameKanaText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    this@UserAccountEditFragment.updateRegisterButton()
                }
            }
        })
        val firstNameKanaLayout =
            view.findViewById<LinearLayout>(R.id.first_name_kana_input_linearLayout)
        firstNameKanaText = ButtonStyler.createTextField(
            rootActivity,
            10,
            true
        )
        firstNameKanaText.hint =
            rootActivity.resources.getString(R.string.change_customer_first_name_kana_text)
        firstNameKanaLayout.addView(
            firstNameKanaText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.0f,
                20f,
                0f,
                0f
            )
        )
        // 入力状態の更新
        firstNameKanaText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                this@UserAccountEditFragment.markFieldValid(
                    firstNameKanaText,
                    nameKanaTitleText,
                    nameKanaCheckTextView
                )
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        // 入力状態の更新
        firstNameKanaText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    this@UserAccountEditFragment.updateRegisterButton()
                }
            }
        })
        val nameKanaContainerLinearLayout =
            view.findViewById<LinearLayout>(R.id.name_kana_container_linearLayout)
        nameKanaCheckTextView = TextView(this.context)
        nameKanaCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        nameKanaCheckTextView.setGravity(Gravity.START)
        nameKanaContainerLinearLayout.addView(
            nameKanaCheckTextView,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        nameKanaCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Sets up the male and female cells and the gender message view. requiredGender 0 shows the
     * optional mark and any other value the required mark, while buildProfile acts only on 1 and
     * 0.
     */
    private fun initGenderField(view: View) {
        // 登録性別必須マーク
        // 性別のタイトルテキストフィールドの初期設定
        val questionSet = rootActivity.registrationSettings.questionSet!!
        genderTitleText = view.findViewById<TextView>(R.id.gender_input_title_textView)
        val isRequiredGender = questionSet.questions[0].requiredGender
        isRequiredGenderImageView = view.findViewById<ImageView>(R.id.is_required_gender_ImageView)

        if (isRequiredGender == 0) {
            // 任意
            isRequiredGenderImageView.setImageResource(R.drawable.form_mark_required_no)
        } else {
            // 必須
            isRequiredGenderImageView.setImageResource(R.drawable.form_mark_required)
        }

        // 男性選択ボタンの作成
        maleRadioButtonTextCell = view.findViewById<RadioButtonTextCell>(R.id.male_radioButton)
        maleRadioButtonTextCell.setColors(
            ButtonStyler.radioButtonBackground(rootActivity),
            ButtonStyler.radioButtonTextColors(rootActivity)
        )
        maleRadioButtonTextCell.setText(getString(R.string.register_gender_male_text))
        // Tapping the option that is already selected returns early, so nothing is redrawn or
        // recomputed; otherwise the flags switch and updateGenderSelection redraws both cells.
        maleRadioButtonTextCell.setOnClickListener {
            if (this@UserAccountEditFragment.isMale) {
                return@setOnClickListener  // 変更なし
            }
            // 性別有効
            this@UserAccountEditFragment.isMale = true
            this@UserAccountEditFragment.isFemale = false
            this@UserAccountEditFragment.updateGenderSelection()
        }

        // 女性選択ボタンの作成
        femaleRadioButtonTextCell = view.findViewById<RadioButtonTextCell>(R.id.female_radioButton)
        femaleRadioButtonTextCell.setColors(
            ButtonStyler.radioButtonBackground(rootActivity),
            ButtonStyler.radioButtonTextColors(rootActivity)
        )
        femaleRadioButtonTextCell.setText(getString(R.string.register_gender_female_text))
        femaleRadioButtonTextCell.setOnClickListener {
            if (this@UserAccountEditFragment.isFemale) {
                return@setOnClickListener  // 変更なし
            }
            this@UserAccountEditFragment.isFemale = true
            this@UserAccountEditFragment.isMale = false
            this@UserAccountEditFragment.updateGenderSelection()
        }
        val genderInputLinearLayout =
            view.findViewById<LinearLayout>(R.id.gender_input_linearLayout)
        genderCheckTextView = TextView(this.context)
        genderCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        genderCheckTextView.setGravity(Gravity.START)
        genderInputLinearLayout.addView(
            genderCheckTextView,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        genderCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Draws both cells from isMale alone: male is checked when isMale is true and female when it
     * is false. The register button is recomputed afterwards because gender can be a required
     * field.
     */
    private fun updateGenderSelection() {
            maleRadioButtonTextCell.setChecked(isMale, true)
            femaleRadioButtonTextCell.setChecked(!isMale, true)
            updateRegisterButton()
    }

    /**
     * Gender has no input field, so its valid and error states touch only the title colour and the
     * message view.
     */
    private fun setGenderValid(genderTitleText: TextView, genderCheckTextView: TextView) {
        genderTitleText.setTextColor(resources.getColor(R.color.colorBlack, null))
        genderCheckTextView.visibility = View.GONE
    }

    private fun setGenderError(genderTitleText: TextView, genderCheckTextView: TextView, errorMessage: String) {
        genderTitleText.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showError(genderCheckTextView, errorMessage, resources.getColor(R.color.colorEditTextErrorLine, null))
    }

    /**
     * Shared by setFieldError and setGenderError: makes the message visible, then sets its text
     * and colour.
     */
    fun showError(textView: TextView, errorText: String, color: Int) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }

    /**
     * Sets up the birthday input, whose click opens a date picker, and the required mark from
     * requiredBirthday: 0 shows the optional mark, any other value the required one. The message
     * view is added to the same linear layout as the input, below it.
     */
    private fun initDateOfBirthField(view: View) {
        // 登録誕生日必須マーク
        // 誕生日のタイトルテキストフィールドの初期設定
        val questionSet = rootActivity.registrationSettings.questionSet!!
        dateOfBirthTitleText = view.findViewById<TextView>(R.id.birthday_input_title_textView)
        isRequiredBirthdayImageView = view.findViewById<ImageView>(R.id.is_required_birthday_ImageView)

        if (questionSet.questions[0].requiredBirthday == 0) {
            // 任意
            isRequiredBirthdayImageView.setImageResource(R.drawable.form_mark_required_no)
        } else {
            // 必須
            isRequiredBirthdayImageView.setImageResource(R.drawable.form_mark_required)
        }

        // 生年月日フォーム追加
        val textLayout =
            view.findViewById<LinearLayout>(R.id.date_of_birth_input_linearLayout)
        val dateFormatText = resources.getString(R.string.register_date_format_text)
        dateOfBirthText = ButtonStyler.createInputField(
            rootActivity, dateFormatText, false, true
        )
        dateOfBirthText.hint =
            rootActivity.resources.getString(R.string.register_date_format_text)
        textLayout.addView(
            dateOfBirthText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.0f,
                20f,
                0f,
                0f
            )
        )
        // The picker starts on today's date unless the field already has text, in which case that
        // text is parsed as yyyy/MM/dd with Locale.JAPAN. Once populateFields has disabled the
        // field for a server birthday, the disabled view delivers no clicks and the dialog cannot
        // open.
        dateOfBirthText.setOnClickListener { view ->
            val calendar: Calendar = Calendar.getInstance()
            var year: Int = calendar.get(Calendar.YEAR)
            var month: Int = calendar.get(Calendar.MONTH)
            var day: Int = calendar.get(Calendar.DAY_OF_MONTH)

            val editText = view as EditText

            //現在の値がから以外の時はその値を初期値に
            if (editText.getText().toString() != "") {
                val fmt: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
                try {
                    // On ParseException the stack trace is printed and calendar still holds today,
                    // so the year, month and day read below fall back to today's date.
                    calendar.setTime(fmt.parse(editText.getText().toString()))
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                year = calendar.get(Calendar.YEAR)
                month = calendar.get(Calendar.MONTH)
                day = calendar.get(Calendar.DAY_OF_MONTH)
            }

            // The dialog is built with a null listener; the one set below receives the chosen
            // date.
            val datePickerDialog: DatePickerDialog = DatePickerDialog(
                rootActivity,
                AlertDialog.THEME_HOLO_LIGHT, null,
                year, month, day
            )

            // カレンダーを非表示
            datePickerDialog.getDatePicker().setCalendarViewShown(false)

            // DatePicker months are zero-based, hence month + 1. Numbers are not zero-padded: year
            // 1990, month 0, day 5 becomes "1990/1/5".
            datePickerDialog.setOnDateSetListener { _, year, month, day ->
                dateOfBirthText.setText(
                    String.format(
                        "%s/%s/%s",
                        year,
                        month + 1,
                        day
                    )
                )
                // No text watcher is registered on this field, so setText above triggers neither
                // markFieldValid nor the button update; both are called here explicitly.
                markFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
                this@UserAccountEditFragment.updateRegisterButton()
            }
            datePickerDialog.show()
        }
        dateOfBirthCheckTextView = TextView(this.context)
        dateOfBirthCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        dateOfBirthCheckTextView.setGravity(Gravity.START)
        textLayout.addView(
            dateOfBirthCheckTextView,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        dateOfBirthCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Builds the postal code input with ButtonStyler.createZipCodeField and the same pair of
     * watchers as the name fields. There is no required mark, as the code is required whatever the
     * settings say.
     */
    private fun initZipCodeField(view: View) {
        // 郵便番号
        zipCodeTitleText = view.findViewById<TextView>(R.id.zip_code_input_title_textView)
        val zipCodeInputLinearLayout =
            view.findViewById<LinearLayout>(R.id.zip_code_input_text_linearLayout)
        zipCodeText = ButtonStyler.createZipCodeField(
            rootActivity
        )
        zipCodeText.hint =
            rootActivity.resources.getString(R.string.register_zip_code_place_holder_text)
        zipCodeInputLinearLayout.addView(
            zipCodeText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.0f,
                20f,
                0f,
                0f
            )
        )

        // 郵便番号入力状態の更新
        zipCodeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                this@UserAccountEditFragment.markFieldValid(zipCodeText, zipCodeTitleText, zipCodeCheckTextView)
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        // 郵便番号入力状態の更新
        zipCodeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    this@UserAccountEditFragment.updateRegisterButton()
                }
            }
        })
        zipCodeCheckTextView = TextView(this.context)
        zipCodeCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        zipCodeCheckTextView.setGravity(Gravity.START)
        zipCodeInputLinearLayout.addView(
            zipCodeCheckTextView,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        zipCodeCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Builds the prefecture selector and its message view; its required mark follows
     * requiredAddress, the same flag used for city and street.
     */
    private fun initPrefectureField(view: View) {
        // 住所 都道府県
        // 登録都道府県コード
        val questionSet = rootActivity.registrationSettings.questionSet!!
        prefecturesCodeTitleText = view.findViewById<TextView>(R.id.prefectures_input_title_textView)
        val isRequiredPrefecturesCode = questionSet.questions[0].requiredAddress
        isRequiredPrefecturesCodeImageView = view.findViewById<ImageView>(R.id.is_required_prefectures_ImageView)

        if (isRequiredPrefecturesCode == 0) {
            isRequiredPrefecturesCodeImageView.setImageResource(R.drawable.form_mark_required_no)
        } else {
            isRequiredPrefecturesCodeImageView.setImageResource(R.drawable.form_mark_required)
        }

        // 都道府県フォーム追加
        val textLayout =
            view.findViewById<LinearLayout>(R.id.prefectures_input_linearLayout)
        prefecturesCodeText = ButtonStyler.createSelectField(
            rootActivity,
            true
        )
        prefecturesCodeText.hint =
            rootActivity.resources.getString(R.string.change_customer_prefectures_code_place_holder_text)
        textLayout.addView(
            prefecturesCodeText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.0f,
                20f,
                0f,
                0f
            )
        )

        // 都道府県プレースホルダリスナ
        prefecturesCodeText.setOnClickListener {
            // The dialog lists R.array.prefectures in array order; choosing position which writes
            // regions[which] into the field, and buildProfile later turns that text back into the
            // same index.
            val regions: Array<String> = resources.getStringArray(R.array.prefectures)
            val builder = AlertDialog.Builder(rootActivity)
            builder.setTitle(getString(R.string.change_customer_prefectures_code_place_holder_text))
                .setItems(
                    regions,
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        prefecturesCodeText.setText(regions[which])
                        // This field has no text watcher, so the dialog callback clears the error
                        // and updates the button itself.
                        this@UserAccountEditFragment.markFieldValid(prefecturesCodeText, prefecturesCodeTitleText, prefecturesCodeCheckTextView)
                        this@UserAccountEditFragment.updateRegisterButton()
                    })
            val dialog = builder.create()
            dialog.show()
        }
        prefecturesCodeCheckTextView = TextView(this.context)
        prefecturesCodeCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        prefecturesCodeCheckTextView.setGravity(Gravity.START)
        textLayout.addView(
            prefecturesCodeCheckTextView,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        prefecturesCodeCheckTextView.setVisibility(View.GONE)
    }

    /**
     * City input with the usual pair of watchers. Its mark shows required for any requiredAddress
     * other than 0, while buildProfile and updateRegisterButton require a city only when
     * requiredAddress is 1.
     */
    private fun initAddressCityField(view: View) {
        // 住所市区町村
        val questionSet = rootActivity.registrationSettings.questionSet!!
        addressCityTitleText = view.findViewById<TextView>(R.id.address_city_input_title_textView)
        val isRequiredAddressCity = questionSet.questions[0].requiredAddress
        isRequiredAddressCityImageView = view.findViewById<ImageView>(R.id.is_required_address_city_ImageView)

        if (isRequiredAddressCity == 0) {
            isRequiredAddressCityImageView.setImageResource(R.drawable.form_mark_required_no)
        } else {
            isRequiredAddressCityImageView.setImageResource(R.drawable.form_mark_required)
        }

        // 住所市区町村フォーム追加
        val textLayout =
            view.findViewById<LinearLayout>(R.id.address_city_input_linearLayout)
        addressCityText = ButtonStyler.createTextField(
            rootActivity,
            20,
            false
        )
        addressCityText.hint =
            rootActivity.resources.getString(R.string.change_customer_address_city_place_holder_text)
        textLayout.addView(
            addressCityText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.0f,
                20f,
                0f,
                0f
            )
        )
        // 住所市区町村フォーム動作内容
        addressCityText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                this@UserAccountEditFragment.markFieldValid(addressCityText, addressCityTitleText, addressCityCheckTextView)
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        // 住所市区町村フォーム状態の更新
        addressCityText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    this@UserAccountEditFragment.updateRegisterButton()
                }
            }
        })
        addressCityCheckTextView = TextView(this.context)
        addressCityCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        addressCityCheckTextView.setGravity(Gravity.START)
        textLayout.addView(
            addressCityCheckTextView,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        addressCityCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Same structure as the city field, bound to the street ids, hint and message view.
     */
    private fun initAddressStreetField(view: View) {
        // 住所番地
        val questionSet = rootActivity.registrationSettings.questionSet!!
        addressStreetTitleText = view.findViewById<TextView>(R.id.address_street_input_title_textView)
        val isRequiredAddressStreet = questionSet.questions[0].requiredAddress
        isRequiredAddressStreetImageView = view.findViewById<ImageView>(R.id.is_required_address_street_ImageView)

        if (isRequiredAddressStreet == 0) {
            isRequiredAddressStreetImageView.setImageResource(R.drawable.form_mark_required_no)
        } else {
            isRequiredAddressStreetImageView.setImageResource(R.drawable.form_mark_required)
        }
        // 住所番地フォーム追加
        val textLayout =
            view.findViewById<LinearLayout>(R.id.address_street_input_linearLayout)
        addressStreetText = ButtonStyler.createTextField(
            rootActivity,
            20,
            false
        )
        addressStreetText.hint =
            rootActivity.resources.getString(R.string.change_customer_address_street_place_holder_text)
        textLayout.addView(
            addressStreetText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.0f,
                20f,
                0f,
                0f
            )
        )
        addressStreetText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                this@UserAccountEditFragment.markFieldValid(addressStreetText, addressStreetTitleText, addressStreetCheckTextView)
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        addressStreetText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    this@UserAccountEditFragment.updateRegisterButton()
                }
            }
        })
        addressStreetCheckTextView = TextView(this.context)
        addressStreetCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        addressStreetCheckTextView.setGravity(Gravity.START)
        textLayout.addView(
            addressStreetCheckTextView,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        addressStreetCheckTextView.setVisibility(View.GONE)
    }

    /**
     * The building mark is fixed to optional, matching buildProfile and updateRegisterButton,
     * neither of which requires this field.
     */
    private fun initAddressBuildingField(view: View) {
        // 住所ビル棟
        addressBuildingTitleText = view.findViewById<TextView>(R.id.address_building_input_title_textView)
        isRequiredAddressBuildingImageView = view.findViewById<ImageView>(R.id.is_required_address_building_ImageView)

        isRequiredAddressBuildingImageView.setImageResource(R.drawable.form_mark_required_no)
        // 住所ビル棟フォーム追加
        val textLayout = view.findViewById<LinearLayout>(R.id.address_building_input_linearLayout)
        addressBuildingText = ButtonStyler.createTextField(
            rootActivity,
            20,
            false
        )
        addressBuildingText.hint =
            rootActivity.resources.getString(R.string.change_customer_address_building_place_holder_text)
        textLayout.addView(
            addressBuildingText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.0f,
                20f,
                0f,
                0f
            )
        )
        // 住所ビル棟フォーム動作内容
        addressBuildingText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                this@UserAccountEditFragment.markFieldValid(addressBuildingText, addressBuildingTitleText, addressBuildingCheckTextView)
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        // 住所ビル棟フォーム状態の更新
        addressBuildingText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    this@UserAccountEditFragment.updateRegisterButton()
                }
            }
        })
        addressBuildingCheckTextView = TextView(this.context)
        addressBuildingCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        addressBuildingCheckTextView.setGravity(Gravity.START)
        textLayout.addView(
            addressBuildingCheckTextView,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        addressBuildingCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Phone input from ButtonStyler.createTelField, with its mark from requiredTel and the same
     * pair of watchers as the other text inputs.
     */
    private fun initTelField(view: View) {
        // 電話番号
        val questionSet = rootActivity.registrationSettings.questionSet!!
        telTitleText = view.findViewById<TextView>(R.id.tel_input_title_textView)
        val isRequiredTel = questionSet.questions[0].requiredTel
        isRequiredTelImageView = view.findViewById<ImageView>(R.id.is_required_tel_ImageView)

        if (isRequiredTel == 0) {
            isRequiredTelImageView.setImageResource(R.drawable.form_mark_required_no)
        } else {
            isRequiredTelImageView.setImageResource(R.drawable.form_mark_required)
        }

        // 電話番号テキストフォーム
        val textLayout = view.findViewById<LinearLayout>(R.id.tel_input_linearLayout)
        telText = ButtonStyler.createTelField(
            rootActivity,
            20
        )
        telText.hint =
            rootActivity.resources.getString(R.string.change_customer_tel_place_holder_text)
        textLayout.addView(
            telText,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.0f,
                20f,
                0f,
                0f
            )
        )
        telText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                this@UserAccountEditFragment.markFieldValid(telText, telTitleText, telCheckTextView)
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        telText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    this@UserAccountEditFragment.updateRegisterButton()
                }
            }
        })
        telCheckTextView = TextView(this.context)
        telCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        telCheckTextView.setGravity(Gravity.START)
        textLayout.addView(
            telCheckTextView,
            ComponentLayouts.createLinearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        telCheckTextView.setVisibility(View.GONE)
    }

    /**
     * Builds the form in screen order, wires both buttons and then calls updateRegisterButton.
     * That call must come last because it reads registerButton and the inputs that the init
     * methods assign.
     */
    private fun initViews(view: View) {
        registerConstraintLayout =
            view.findViewById<ConstraintLayout>(R.id.register_constraintLayout)

        // 氏名ブロック
        this.initNameFields(view)

        // 氏名読み仮名ブロック
        this.initNameKanaFields(view)

        // 性別ブロック
        this.initGenderField(view)

        // 生年月日ブロック
        this.initDateOfBirthField(view)

        // 郵便番号フォーム追加
        this.initZipCodeField(view)

        // 都道府県
        this.initPrefectureField(view)

        // 住所市区町村
        this.initAddressCityField(view)

        // 住所番地
        this.initAddressStreetField(view)

        // 住所ビル棟
        this.initAddressBuildingField(view)

        // 電話番号
        this.initTelField(view)

        registerButton = view.findViewById<Button>(R.id.do_register_button)
        registerButton.setOnClickAction(this@UserAccountEditFragment.activity) {
            // buildProfile both validates and updates the error display, so a rejected tap leaves
            // the first problem highlighted and sends nothing.
            val profile = buildProfile()
            if (profile == null) {
                return@setOnClickAction
            }

            val body = JSONObject()
            body.put("profile", profile)

            // Sent with the app id and the user ID held in RootActivityImpl.user_data. Nothing
            // here waits for the result; the collector in onViewCreated refills the form when the
            // view model emits CardEvent.Success.
            viewModel?.updateProfile(
                rootActivity.container_app_id,
                RootActivityImpl.user_data.user_ID,
                body.toString(),
            )
        }

        backButton = view.findViewById<Button>(R.id.back_button)
        backButton.setOnClickAction(
            this@UserAccountEditFragment.activity
        ) {
            // Leaves by popping the fragment back stack, without calling buildProfile or sending
            // anything.
            rootActivity.supportFragmentManager.popBackStack()
        }

        this.updateRegisterButton()


    }

    /**
     * Keeps the button row above the keyboard by constraining it to a spacer at the bottom of
     * registerConstraintLayout whose height follows the reported keyboard height. Example: a first
     * report of 800 px creates an 800 px spacer, a later 760 resizes it to 760, and 0 shrinks it
     * to 0 while leaving it in place for the next time the keyboard opens.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        Log.d(screenName, "onNotifyKeyboardHeightChanged in pixels: $height")
        if (height > 0) {
            // ここ以下のレイアウトを編集
            if (this.keyboardSpacerLayout == null) {
                // create an empty spacer layout, keyboard height(pixels)s high.
                val params = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
                )

                val keyboardSpacerLayout =
                    LinearLayout(rootActivity)
                keyboardSpacerLayout.orientation = LinearLayout.VERTICAL
                keyboardSpacerLayout.layoutParams = params
                // A generated id is needed because ConstraintSet connects views by id.
                keyboardSpacerLayout.id = View.generateViewId()

                // add it to bottom of constraint_layout.
                registerConstraintLayout?.addView(keyboardSpacerLayout)

                // lets update linear_layout constraints.
                val constraints = ConstraintSet()

                // The spacer is added before cloning so the copied set includes it; the two
                // connect calls pin it to the parent's bottom and pin the bottom of
                // buttons_linearLayout to its top.
                constraints.clone(registerConstraintLayout)
                // constraint spacer to bottom of parent.
                constraints.connect(
                    keyboardSpacerLayout.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )

                // constraint linear_layout to top of spacer.

                constraints.connect(
                    R.id.buttons_linearLayout,
                    ConstraintSet.BOTTOM,
                    keyboardSpacerLayout.id,
                    ConstraintSet.TOP
                )
                constraints.applyTo(registerConstraintLayout)

                // Keeping the reference sends later positive heights to the resize branch instead
                // of adding a second spacer.
                this.keyboardSpacerLayout = keyboardSpacerLayout
            } else {
                // The params are read, changed and assigned back because assigning layoutParams
                // requests a new layout pass, which changing the height field alone does not.
                val params = this.keyboardSpacerLayout!!.layoutParams
                params.height = height
                this.keyboardSpacerLayout!!.layoutParams = params
            }
        } else {
            // reset spacer layout height to zero when keyboard is closed.
            if (this.keyboardSpacerLayout != null) {
                val params = this.keyboardSpacerLayout!!.layoutParams
                params.height = 0
                this.keyboardSpacerLayout!!.layoutParams = params
            }
        }
    }

    /**
     * When the keyboard closes, the root layout is asked to take focus away from the input that
     * had it.
     */
    override fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        if (!isVisible) {
            // Keyboard is hidden, request focus on root constraint layout
            this.registerConstraintLayout?.requestFocus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ViewModel の初期化
        rootActivity = activity as RootActivityImpl
        // Scoped to this fragment through ViewModelProvider(this), so a recreated view gets the
        // same UserAccountViewModel instance while the fragment lives.
        viewModel = ViewModelProvider(this, UserAccountViewModel.Factory(rootActivity)).get(
            UserAccountViewModel::class.java
        )

        // ユーザーID取得後にProfileを取得
        viewModel?.fetchProfile(
            rootActivity.container_app_id,
            RootActivityImpl.user_data.user_ID,
        )

        // The fetch above starts before inflation; its result is applied by populateFields once
        // the collector from onViewCreated sees a success, by which point initViews has assigned
        // the fields.
        val view = inflater.inflate(R.layout.fragment_user_account_edit, container, false)
        this.initViews(view)
        return view
    }

    /**
     * Detaches the spacer with its view and clears the reference. A null reference makes the next
     * positive keyboard height create and constrain a new spacer in the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Remove keyboard spacer
        if (this.keyboardSpacerLayout != null) {
            // removeView is called through the current parent, and only when there is one, since a
            // spacer that was never attached has no parent.
            if (this.keyboardSpacerLayout!!.getParent() != null) {
                (this.keyboardSpacerLayout!!.getParent() as ViewGroup).removeView(this.keyboardSpacerLayout)
            }
            this.keyboardSpacerLayout = null
        }
    }

    override fun onPause() {
        super.onPause()
        // A profile that had not been fetched yet is fetched again on resume.
        refetchOnResume = viewModel?.profile == null
        // The flag above is computed from vm.profile before the view model's jobs are cancelled.
        viewModel?.cancelJobs()

        // Unregister keyboard listener
        if (this.keyboardObserver != null) {
            this.keyboardObserver!!.setKeyboardHeightListener(null)
            this.keyboardObserver = null
        }
    }

    override fun onResume() {
        super.onResume()
        // Reset before fetching, so one pause that found no profile leads to one extra fetch.
        if (refetchOnResume) {
            refetchOnResume = false
            viewModel?.fetchProfile(rootActivity.container_app_id, RootActivityImpl.user_data.user_ID)
        }

        // Header and footer are reconfigured on every resume; the numbers passed to the header
        // buttons are button types defined by the header bar.
        rootActivity.refreshHeader()

        rootActivity.headerBar.setLeftButtonType(1)
        rootActivity.headerBar.setLeftSubButtonType(1)

        rootActivity.headerBar.setRightButtonType(4)
        rootActivity.headerBar.setRightSubButtonType(4)

        rootActivity.setHeaderVisible(true)
        rootActivity.setFooterVisible(false)

        // Set up keyboard listener
        if (this.keyboardObserver == null) {
            // Created only when none exists, so a resume without a pause in between does not
            // register a second observer; the listener is attached before start is called.
            this.keyboardObserver = KeyboardHeightObserver(rootActivity)
            this.keyboardObserver!!.setKeyboardHeightListener(this)

            // register for keyboard height changes.
            this.keyboardObserver!!.start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // The form is filled each time the view model reports a fetched or updated profile,
            // by one collector a view: it stops when the view is destroyed.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Events other than CardEvent.Success are ignored here; with a null view model the
                // ?. calls make the block finish at once.
                viewModel?.events()?.collect { if (it is CardEvent.Success<*>) populateFields() }
            }
        }
    }

    /**
     * Copies the view model's profile into the form and returns early if either the view model or
     * its profile is null. Every setText fires that field's watchers where it has them, so errors
     * are cleared and the register button is re-evaluated as the fields fill in.
     */
    private fun populateFields() {
        val vm = viewModel ?: return
        val profile = vm.profile ?: return

        lastNameText.setText(profile.lastName, TextView.BufferType.NORMAL)
        firstNameText.setText(profile.firstName, TextView.BufferType.NORMAL)
        lastNameKanaText.setText(profile.lastNameKana, TextView.BufferType.NORMAL)
        firstNameKanaText.setText(profile.firstNameKana, TextView.BufferType.NORMAL)
        // Only a positive gender changes the selection: 1 selects male and 2 female; 0 or below
        // keeps whatever the user had chosen.
        if (profile.gender > 0) {
            isMale = profile.gender == 1
            isFemale = profile.gender == 2
            updateGenderSelection()
        }
        // A non-empty server birthday then locks the field: disabled, not focusable and grayed,
        // which also makes buildProfile skip birthday.
        dateOfBirthText.setText(profile.birthday, TextView.BufferType.NORMAL)
        if (!profile.birthday.isNullOrEmpty()) {
            // Disable the text field and set it to gray
            dateOfBirthText.isEnabled = false
            dateOfBirthText.isFocusable = false
            dateOfBirthText.setTextColor(Color.parseColor("#A2A2A2"))
            markFieldValid(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
        }
        zipCodeText.setText(profile.zipCode, TextView.BufferType.NORMAL)
        val prefectureCode = profile.prefectureCode
        if (prefectureCode != null) {
            // The stored prefecture code is converted with toInt() and used directly as an index
            // into R.array.prefectures, the same array and order buildProfile searches; a negative
            // value leaves the prefecture field as it was.
            val selectPrefecturesCode = prefectureCode.toInt() // 選択した都道府県コード
            if (-1 < selectPrefecturesCode) {
                // 都道府県コードは配列で管理. 選択したコードにあわせて表示に変更
                val prefectures = resources.getStringArray(R.array.prefectures)
                prefecturesCodeText.setText(prefectures[selectPrefecturesCode], TextView.BufferType.NORMAL)
                markFieldValid(prefecturesCodeText, prefecturesCodeTitleText, prefecturesCodeCheckTextView)
            }
        }
        addressCityText.setText(profile.addressCity, TextView.BufferType.NORMAL)
        addressStreetText.setText(profile.addressStreet, TextView.BufferType.NORMAL)
        addressBuildingText.setText(profile.addressBuilding, TextView.BufferType.NORMAL)
        telText.setText(profile.tel, TextView.BufferType.NORMAL)
        // Needed because the birthday and prefecture fields have no text watchers, so their
        // setText calls above do not update the button by themselves.
        updateRegisterButton()
    }
}
