/*
 * Shows a form that takes an email address plus either a zip code or a date of birth; two radio
 * cells choose which, and each cell's input area expands or collapses to match. bindViews builds
 * the input fields in code and wires text watchers that clear error styling and re-check the send
 * button. It ends by applying the zip-code selection, which onCreateView must set beforehand. On
 * send, validateForm checks the email and the selected field, then a JSON body goes to
 * UserAccountViewModel.resetPassword; the Loading, Completed and Failed events collected in
 * onViewCreated drive the overlay, navigation and dialogs. While resumed, a KeyboardHeightObserver
 * resizes a bottom spacer that lifts the content above the keyboard.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.text.Editable
import android.text.Layout
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.AlignmentSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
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
import jp.gartador.washfoldchiyoda.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.washfoldchiyoda.fragment.ui.components.ButtonStyler
import jp.gartador.washfoldchiyoda.fragment.ui.components.ComponentLayouts
import jp.gartador.washfoldchiyoda.fragment.ui.components.ExpandableView
import jp.gartador.washfoldchiyoda.fragment.ui.components.PasswordInputField
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserAccountViewModel

import kotlinx.coroutines.launch

import org.json.JSONObject

import util.KeyboardHeightObserver
import util.PasswordValidator
import util.setOnClickAction

/**
 * Screen fragment that also receives keyboard height and visibility callbacks; the lateinit view
 * fields are all assigned in bindViews, so none may be read before onCreateView has run.
 */
class UserAccountPasswordResetFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener {

    // お客様情報のビューモデルとの連携用オブジェクト
    private var viewModel: UserAccountViewModel? = null

    // Activity のオブジェクト
    private lateinit var rootActivity: RootActivityImpl

    /**
     * Non-null only between onResume and onPause; onPause drops it, so each resume builds and
     * starts a new observer with this fragment as listener.
     */
    private var keyboardObserver: KeyboardHeightObserver? = null

    /**
     * Assigned in bindViews; the keyboard spacer constraint refers to this layout through its
     * resource id rather than through this field.
     */
    private lateinit var contentsLayout: LinearLayout

    /**
     * Root ConstraintLayout of the inflated view; the keyboard spacer is added to it, its
     * constraints are rewritten in onKeyboardHeightChanged, and it takes focus when the keyboard
     * hides.
     */
    private var passwordResetLayout: ConstraintLayout? = null

    // 「メールアドレス」見出しテキスト
    private lateinit var emailTitleText: TextView

    // メールアドレス入力テキスト
    private lateinit var emailText: PasswordInputField

    // メールアドレスのエラー表示テキスト
    private lateinit var emailCheckTextView: TextView

    // 郵便番号ラジオボタンテキストセル
    private lateinit var zipCodeRadioButtonTextCell: RadioButtonTextCell

    // 生年月日ラジオボタンテキストセル
    private lateinit var dateOfBirthRadioButtonTextCell: RadioButtonTextCell

    // 郵便番号セルが選択されているかのフラグ
    private var zipCodeSelected = false

    // 生年月日セルが選択されたかのフラグ
    private var dateOfBirthSelected = false

    // 郵便番号セルの展開・縮小ViewGroup
    private lateinit var zipCodeExpandableView: ExpandableView

    // 生年月日セルの展開・縮小ViewGroup
    private lateinit var dateOfBirthExpandableView: ExpandableView

    // 郵便番号入力テキスト
    private lateinit var zipCodeText: PasswordInputField

    // 郵便番号のエラー表示テキスト
    private lateinit var zipCodeCheckTextView: TextView

    // 生年月日日付入力テキスト
    private lateinit var dateOfBirthText: PasswordInputField

    // 「送信」ボタン
    private lateinit var sendButton: Button

    // 「戻る」ボタン
    private lateinit var backButton: Button

    // 生年月日のエラー表示テキスト
    private lateinit var dateOfBirthCheckTextView: TextView

    /**
     * Created on the first positive keyboard height and reused afterwards; onDestroyView removes
     * it from its parent and clears this field, so a new view gets its own spacer.
     */
    private var keyboardSpacer: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // アクセス元のRootActivityインスタンスの取得
        rootActivity = activity as RootActivityImpl

        // The factory receives the activity; scoping the provider to this fragment returns the
        // same ViewModel instance for as long as the fragment lives, including when its view is
        // created again.
        val factory = UserAccountViewModel.Factory(rootActivity)
        viewModel = ViewModelProvider(this, factory)[UserAccountViewModel::class.java]

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself. The zip-code flag is set next, before bindViews, because bindViews ends with
        // updateSelectionState, which reads that flag to check and expand the zip-code cell.
        val view = inflater.inflate(R.layout.fragment_user_account_password_reset, container, false)

        // 郵便番号セルを選択状態にする
        selectZipCodeMode()

        // 画面内Viewオブジェクト設定
        bindViews(view)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // layout に追加した spacer を削除
        keyboardSpacer?.let {
            // Runs only if the keyboard opened at least once on this view; otherwise no spacer was
            // ever added and nothing is removed.
            val contentParent = it.parent as ViewGroup
            contentParent.removeView(it)
            keyboardSpacer = null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ViewModel のイベントを監視して UI を更新する
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection follows this view: it stops when the view is destroyed, so a view made
            // again on return from the back stack has the only collector. onPause cancels the
            // request, so no result arrives while the screen is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Loading shows the activity's progress overlay, Completed moves to the completion
                // screen, Failed hides the overlay and shows a dialog, and any other event is
                // ignored.
                viewModel?.events()?.collect { viewModelState ->
                    when (viewModelState) {
                        is CardEvent.Loading -> {
                            rootActivity.setLoadingVisible(true)
                        }
                        is CardEvent.Completed -> {
                            navigateToCompleteScreen()
                            rootActivity.setLoadingVisible(false)
                        }
                        is CardEvent.Failed -> {
                            rootActivity.setLoadingVisible(false)
                            // 異常系のデータ表示処理
                            val errorMessage = viewModelState.message
                            // A failure message equal to the string "403" gets a dedicated dialog
                            // whose OK button pops the back stack and leaves this screen; any
                            // other message is shown as it is in a generic dialog with an empty
                            // title.
                            if (errorMessage == "403") {
                                val title = SpannableString(getString(R.string.dialog_error_title))
                                // The AlignmentSpan covers the whole title, from index 0 to its
                                // length, so the dialog title is centered.
                                title.setSpan(
                                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, title.length, 0
                                )
                                val dialog = AlertDialog.Builder(rootActivity)
                                    .setTitle(title)
                                    .setMessage(getString(R.string.error_login_authentication))
                                    .setPositiveButton(getString(R.string.dialog_button_ok)) { dialog, which ->
                                        // 「OK」押下時の処理
                                        rootActivity.supportFragmentManager.popBackStack()
                                    }
                                    .show()
                                // Made non-cancelable after show, so a back press or an outside
                                // tap cannot dismiss it; only OK closes it, and OK also leaves the
                                // screen.
                                dialog.setCancelable(false)
                            } else {
                                DialogUtils.showAlertDialog(rootActivity, "", errorMessage, getString(R.string.dialog_button_ok))
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The header is refreshed before its buttons are set; the header is then shown and the
        // footer hidden on every resume.
        rootActivity.refreshHeader()

        // ヘッダーボタン設定
        rootActivity.headerBar.apply {
            // A stored button type of zero or more is reapplied to the left slot (second argument
            // 0); a negative value means none is stored, so type 1 is used. The right side works
            // the same way with slot 1 and default type 4.
            if (leftButtonType >= 0) {
                setButtonType(leftButtonType,0)
                setButtonImage(leftButtonType,0)
            } else {
                setLeftButtonType(1)
                setLeftButtonImage(1)
            }
            if (rightButtonType >= 0) {
                setButtonType(rightButtonType,1)
                setButtonImage(rightButtonType,1)
            } else{
                setRightButtonType(4)
                setRightButtonImage(4)
            }
            rootActivity.setHeaderVisible(true)
        }
        rootActivity.setFooterVisible(false)
        // The null check prevents a second observer if onResume runs again without onPause;
        // normally onPause has already cleared it, so each resume starts a fresh one.
        if (this.keyboardObserver == null) {
            // Activity のコンテンツ サイズを監視する KeyboardHeightObserver 準備(キーボード開閉の判定のために使用)
            this.keyboardObserver = KeyboardHeightObserver(rootActivity).apply {
                // Observer にリスナーを設定
                this.setKeyboardHeightListener(this@UserAccountPasswordResetFragment)
                // Observer を開始
                this.start()
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // Any in-flight reset request is cancelled when the screen is paused, so its result never
        // arrives, the progress indicator goes, and the user must send again.
        viewModel?.cancelJobs()
        rootActivity.setLoadingVisible(false)
        // Observer にリスナーを解除
        keyboardObserver?.setKeyboardHeightListener(null)
        // With the listener removed and the reference cleared, keyboard changes while paused no
        // longer move the spacer; onResume creates a new observer.
        keyboardObserver = null

    }

    /**
     * 郵便番号でのログインセルを選択状態にする
     */
    private fun selectZipCodeMode() {
        // Only zipCodeSelected is set; dateOfBirthSelected keeps its false default, so the two
        // flags start as opposites, and the radio click handlers keep them that way.
        zipCodeSelected = true
    }

    /**
     * 画面内View設定
     */
    private fun bindViews(rootView: View) {
        // フラグメント全体のレイアウト取得
        passwordResetLayout = rootView.findViewById(R.id.password_reset_constraintLayout)

        // メインコンテンツ、フッターボタン部のLinearLayout取得
        contentsLayout = rootView.findViewById(R.id.contents_linearLayout)

        // 「メールアドレス」見出しテキスト取得
        emailTitleText = rootView.findViewById(R.id.email_input_title_textView)

        // メールアドレス入力テキストを設定
        val emailTextLayout: LinearLayout = rootView.findViewById(R.id.password_reset_email_input_linearLayout)
        // The email field is built in code rather than in the layout file and appended to its
        // container; its error text view is appended after it, so the error sits below the field.
        emailText = ButtonStyler.createEmailInputField(rootActivity)
        emailTextLayout.addView(emailText, ComponentLayouts.createLinearParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0.0F, 20.0F, 0.0F, 0.0F
        ))
        emailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Any edit returns the field, its title and its error text to the normal look, so an
            // error set by validateForm disappears as soon as the user types.
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // テキスト変化時の色変更処理
                markFieldValid(emailText, emailTitleText, emailCheckTextView)
            }

            override fun afterTextChanged(editable: Editable?) {
                // テキスト入力できた場合
                if (editable != null) {
                    // 送信ボタン更新処理
                    updateSendButton()
                }
            }
        })
        // メールアドレスのエラー表示テキスト設定
        emailCheckTextView = TextView(requireContext())
        emailCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        emailCheckTextView.gravity = Gravity.START
        emailTextLayout.addView(
            emailCheckTextView,
            ComponentLayouts.createLinearParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.0F, 5.0F, 0.0F, 0.0F
            )
        )
        // Error text starts hidden; markFieldInvalid shows it and markFieldValid hides it again.
        emailCheckTextView.visibility = View.GONE

        // 郵便番号入力選択ラジオボタンセル取得
        zipCodeRadioButtonTextCell = rootView.findViewById(R.id.zip_code_radioButton)

        // 郵便番号入力選択ラジオボタンセルにスタイル適用
        zipCodeRadioButtonTextCell.setColors(
            ButtonStyler.radioButtonBackground(rootActivity),
            ButtonStyler.radioButtonTextColors(rootActivity)
        )

        // 郵便番号文字列設定
        zipCodeRadioButtonTextCell.setText(getString(R.string.register_zip_code_text))

        // テキストを複数行表示可能にする
        zipCodeRadioButtonTextCell.setMultiline(true)

        // 郵便番号クリック設定
        zipCodeRadioButtonTextCell.setOnClickListener {
            // Clicking the cell that is already selected does nothing; otherwise the handler flips
            // both flags and calls updateSelectionState.
            onZipCodeRadioClicked()
        }

        // 郵便番号入力テキストを設定
        val zipCodeTextLayout: LinearLayout = rootView.findViewById(R.id.zip_code_input_text_linearLayout)
        zipCodeText = ButtonStyler.createZipCodeField(rootActivity)
        zipCodeTextLayout.addView(zipCodeText, ComponentLayouts.createLinearParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0.0F, 0.0F, 0.0F, 0.0F)
        )
        zipCodeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // The zip-code cell's own text view serves as the title here, so errors recolor
                // the cell label rather than a separate heading.
                markFieldValid(zipCodeText, zipCodeRadioButtonTextCell.text, zipCodeCheckTextView)
            }

            override fun afterTextChanged(editable: Editable?) {
                // テキスト入力できた場合
                if (editable != null) {
                    // 送信ボタン更新処理
                    updateSendButton()
                }
            }
        })
        // テキストの下に表示するエラー通知テキスト設定
        zipCodeCheckTextView = TextView(requireContext())
        zipCodeCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        zipCodeCheckTextView.gravity = Gravity.START
        zipCodeTextLayout.addView(
            zipCodeCheckTextView,
            ComponentLayouts.createLinearParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.0F, 5.0F, 0.0F, 0.0F
            )
        )
        zipCodeCheckTextView.visibility = View.GONE


        // 生年月日入力選択ラジオボタンセル取得
        dateOfBirthRadioButtonTextCell = rootView.findViewById(R.id.date_of_birth_radioButton)

        // 生年月日入力選択ラジオボタンセルにスタイル適用
        dateOfBirthRadioButtonTextCell.setColors(
            ButtonStyler.radioButtonBackground(rootActivity),
            ButtonStyler.radioButtonTextColors(rootActivity)
        )

        // 生年月日文字列設定
        dateOfBirthRadioButtonTextCell.setText(getString(R.string.register_date_of_birth_text))

        // テキストを複数行表示可能にする
        dateOfBirthRadioButtonTextCell.setMultiline(true)

        // 生年月日クリック設定
        dateOfBirthRadioButtonTextCell.setOnClickListener {
            // onDateOfBirthRadioClicked acts only while zipCodeSelected is true; both click
            // handlers always set the two flags to opposite values, so checking one flag is
            // enough.
            onDateOfBirthRadioClicked()
        }

        // 郵便番号展開・縮小ViewGroup取得
        zipCodeExpandableView = rootView.findViewById(R.id.zip_code_expandableView)
        // 郵便番号展開・縮小ViewGroupのリスナーを設定
        zipCodeExpandableView.setOnExpansionUpdateListener(ZipCodeExpansionListener())

        // 生年月日展開・縮小ViewGroup取得
        dateOfBirthExpandableView = rootView.findViewById(R.id.date_of_birth_expandableView)
        // 生年月日展開・縮小ViewGroupのリスナーを設定
        dateOfBirthExpandableView.setOnExpansionUpdateListener(DateOfBirthExpansionListener())

        // 生年月日入力テキストを設定
        val dateOfBirthTextLayout: LinearLayout = rootView.findViewById(R.id.date_of_birth_input_text_linearLayout)
        // The date field is created with the text of the date-format resource. It gets no text
        // watcher; its styling and the send button are refreshed from onDatePicked instead.
        val datePattern = resources.getString(R.string.register_date_format_text)
        dateOfBirthText = ButtonStyler.createInputField(rootActivity, datePattern, false, false)
        dateOfBirthTextLayout.addView(dateOfBirthText, ComponentLayouts.createLinearParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0.0F, 0.0F, 0.0F, 0.0F)
        )
        // 生年月日を選択するダイアログクリック設定
        dateOfBirthText.setOnClickListener { view ->
            showDatePicker(view)
        }
        // テキストの下に表示するエラー通知テキスト設定
        dateOfBirthCheckTextView = TextView(requireContext())
        dateOfBirthCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        dateOfBirthCheckTextView.gravity = Gravity.START
        dateOfBirthTextLayout.addView(
            dateOfBirthCheckTextView,
            ComponentLayouts.createLinearParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.0F, 5.0F, 0.0F, 0.0F
            )
        )
        dateOfBirthCheckTextView.visibility = View.GONE
        // 「送信」ボタン取得
        sendButton = rootView.findViewById(R.id.do_send_button)
        // 「送信」ボタンプレスイベント登録
        sendButton.setOnClickAction(activity) {
            // validateForm stops at the first failing field and marks it; nothing is sent unless
            // it returns true.
            if (validateForm()) {
                // The body carries app_id, email and at most one identity field: zip_code if the
                // zip cell is selected and filled, otherwise birthday if the date cell is selected
                // and filled. Example: zip mode with 1000001 typed gives app_id, email and
                // "zip_code":"1000001"; text left in the collapsed date field is not sent.
                val jsonObj = JSONObject().apply {
                    put("app_id", rootActivity.container_app_id)
                    put("email", emailText.text.toString())
                    if (zipCodeSelected && zipCodeText.text.toString().length > 0) {
                        put("zip_code", zipCodeText.text.toString())
                    } else if (dateOfBirthSelected && dateOfBirthText.text.toString().length > 0) {
                        put("birthday", dateOfBirthText.text.toString())
                    }
                }
                // The app id and user ID are passed alongside the JSON string; the result comes
                // back through the events collected in onViewCreated.
                viewModel?.resetPassword(rootActivity.container_app_id, RootActivityImpl.user_data.user_ID, jsonObj.toString())
            }
        }

        // 「戻る」ボタン取得
        backButton = rootView.findViewById(R.id.back_button)

        // 戻るボタン設定
        backButton.setOnClickAction(activity) {
            // 一つ前のFragmentに戻る
            rootActivity.supportFragmentManager.popBackStack()
        }

        // Runs last because it reads every bound view: it checks the cells, expands the selected
        // input, and sets the send button's look and clickability from the current text.
        updateSelectionState()

    }

    /**
     * 生年月日を選択するダイアログを開く
     */
    private fun showDatePicker(view: View) {
        // The picker starts from the field's current text if it parses as yyyy/MM/dd in the
        // Japanese locale, otherwise from today.
        val calendar = Calendar.getInstance()

        // 日付テキストが空白でない場合
        // それをデフォルト日付にしてカレンダーダイアログを開くようにする。空白の場合は本日の日付
        var year = calendar.get(Calendar.YEAR)
        var month = calendar.get(Calendar.MONTH)
        var day = calendar.get(Calendar.DATE)
        // On a ParseException the trace is only printed and calendar still holds today, so the
        // picker opens at today's date.
        if ((view as EditText).text.toString() != "") {
            val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
            try {
                val date = sdf.parse(view.text.toString())
                calendar.time = date
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // Re-read from calendar, which now holds either the parsed date or today.
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DATE)
        }
        // The maximum is the current moment, so the picker cannot select a future date.
        val maxDate = Calendar.getInstance()
        // No listener is passed to the constructor; setOnDateSetListener below attaches
        // onDatePicked instead.
        val pickerDialog = DatePickerDialog(
            rootActivity, AlertDialog.THEME_HOLO_LIGHT, null, year, month, day
        )
        // ダイアログを設定
        pickerDialog.datePicker.maxDate = maxDate.timeInMillis

        // Dialogのタイトルを非表示
        pickerDialog.setTitle("")

        // カレンダービューを非表示
        pickerDialog.datePicker.calendarViewShown = false

        // 日付選択時のリスナ
        pickerDialog.setOnDateSetListener { picker, year, month, day ->
            onDatePicked(picker, year, month, day)
        }

        pickerDialog.show()
    }

    /**
     * The picker's month is 0-based, and the text is written without zero padding: year 1990,
     * month 0, day 5 becomes "1990/1/5". That text still parses with yyyy/MM/dd when the picker is
     * opened again.
     */
    private fun onDatePicked(picker: DatePicker?, year: Int, month: Int, day: Int) {
        // DatePickerのmonthは0始まりのため1を足す
        val setText = String.format("%s/%s/%s", year, month + 1, day)
        // The date field has no text watcher, so its styling and the send button are refreshed
        // explicitly by the next two calls.
        dateOfBirthText.setText(setText)
        markFieldValid(dateOfBirthText, dateOfBirthRadioButtonTextCell.text, dateOfBirthCheckTextView)
        // 送信ボタン更新
        updateSendButton()
    }

    /**
     * 入力フォームの内容をチェックする
     * @return チェック結果
     */
    private fun validateForm(): Boolean {

        // メールアドレステキストの入力チェック処理
        // バリデーションチェック実行
        val isValidMail = PasswordValidator.isValidEmail(emailText.text.toString())

        // The email is checked first; an invalid address is marked and false is returned before
        // any identity field is examined.
        when (isValidMail) {
            true -> {
                markFieldValid(emailText, emailTitleText, emailCheckTextView)

            }

            false -> {
                markFieldInvalid(
                    emailText,
                    emailTitleText,
                    emailCheckTextView,
                    getString(R.string.error_validation_email)
                )
                // チェック結果
                return false
            }
        }

        // 郵便番号が選択された場合
        if (zipCodeSelected) {
            // 郵便番号テキストが入力されたかどうか
            val isValidZipCode = PasswordValidator.isValidDigits(zipCodeText.text.toString(), 7)
            // The zip code is checked by PasswordValidator.isValidDigits with 7 as the second
            // argument. The date of birth below is only checked for being non-empty.
            when (isValidZipCode) {
                true -> {
                    markFieldValid(zipCodeText, zipCodeRadioButtonTextCell.text, zipCodeCheckTextView)
                }
                false -> {
                    markFieldInvalid(
                        zipCodeText,
                        zipCodeRadioButtonTextCell.text,
                        zipCodeCheckTextView,
                        getString(R.string.error_validation_zip_code)
                    )
                    // 必須チェックで問題が発生したため、チェック結果をNGとする
                    return false
                }
            }
        // 生年月日が選択された場合
        } else if (dateOfBirthSelected) {
            // 生年月日テキストが入力されたかどうか
            val isValidDateOfBirth = isDateOfBirthFilled()
            when (isValidDateOfBirth) {
                true -> {
                    markFieldValid(dateOfBirthText, dateOfBirthRadioButtonTextCell.text, dateOfBirthCheckTextView)
                }
                false -> {
                    markFieldInvalid(
                        dateOfBirthText,
                        dateOfBirthRadioButtonTextCell.text,
                        dateOfBirthCheckTextView,
                        getString(R.string.error_validation_require_birthday)
                    )
                    // 必須チェックで問題が発生したため、チェック結果をNGとする
                    return false
                }
            }
        }
        // Reached when the email and the selected identity field both pass; if neither flag were
        // set, only the email would have been checked.
        return true
    }

    /**
     * 郵便番号入力選択ラジオボタンクリック時のリスナー（未選択の場合のみ処理を行う）
     */
    private fun onZipCodeRadioClicked() {
        // 既に郵便番号セルが選択されている場合（年月日セルが選択されていない場合）
        if (zipCodeSelected) {
            // 何もしない
            return
        }
        // 郵便番号セルが選択されたのでフラグをtrueに設定
        zipCodeSelected = true
        // 生年月日が選択されていたフラグが、郵便番号が選択されたフラグと排他になるためfalseに設定
        dateOfBirthSelected = false
        // 見た目のに反映
        updateSelectionState()
    }

    /**
     * 生年月日入力選択ラジオボタンクリック時のリスナー（未選択の場合のみ処理を行う）
     */
    private fun onDateOfBirthRadioClicked() {
        // 既に生年月日セルが選択されている場合（郵便番号セルが選択されていない場合）
        if (!zipCodeSelected) {
            // 何もしない
            return
        }
        // 生年月日セルが選択されたのでフラグをtrueに設定
        dateOfBirthSelected = true
        // 郵便番号が選択されていたフラグが、生年月日が選択されたフラグと排他になるためfalseに設定
        zipCodeSelected = false

        // 見た目に反映
        updateSelectionState()
    }

    /**
     * 選択セルに合わせてUI更新
     */
    private fun updateSelectionState() {
        // ラジオボタンのチェック開始
        zipCodeRadioButtonTextCell.setChecked(zipCodeSelected, true)
        // The date cell's checked state is the inverse of zipCodeSelected, not
        // dateOfBirthSelected, so exactly one cell is shown checked at any time.
        dateOfBirthRadioButtonTextCell.setChecked(!zipCodeSelected, true)

        // ラジオボタンのチェックに合わせてテキスト選択セルの展開・縮小
        if (zipCodeSelected) {
            // 郵便番号セルを展開状態にする
            zipCodeExpandableView.expand()
            // 生年月日セルを縮小状態にする
            dateOfBirthExpandableView.collapse()
        } else {
            // 郵便番号セルを縮小状態にする
            zipCodeExpandableView.collapse()
            // 生年月日セルを展開状態にする
            dateOfBirthExpandableView.expand()
        }
        // 送信ボタン更新処理
        updateSendButton()
    }

    /**
     * フィールドアクティブ状態で正しい入力がなされたことがわかるように表示を更新
     */
    private fun markFieldValid(passwordInputField: PasswordInputField, titleText: TextView, checkTextView: TextView) {

        // フィールドのスタイル更新
        updateFieldStyle(passwordInputField)

        // タイトルの色設定
        titleText.setTextColor(getResources().getColor(R.color.colorBlack, null))

        // 未入力エラーテキストを非表示
        checkTextView.visibility = View.GONE

    }

    /**
     * フィールドアクティブ状態でバリデーションエラーが発生したことがわかるように表示を更新
     */
    private fun markFieldInvalid(passwordInputField: PasswordInputField, titleText: TextView, checkTextView: TextView, errorMessage: String){
        // タイトルの色設定
        titleText.setTextColor(getResources().getColor(R.color.colorEditTextErrorLine, null))

        // 未入力エラーテキスト設定
        showErrorText(checkTextView, errorMessage, resources.getColor(R.color.colorEditTextErrorLine, null))

        // テキスト入力フィールドの色設定
        passwordInputField.showErrorState()
    }


    /**
     * フィールドのアクティブ状態を更新する
     * @param passwordInputField 状態更新したい対象
     */
    private fun updateFieldStyle(passwordInputField: PasswordInputField) {
        // 未入力の場合
        if (passwordInputField.text.isNullOrEmpty()) {
            // The empty look is chosen for null or empty text and the input look otherwise, so a
            // field the user has cleared shows the empty look even after markFieldValid.
            passwordInputField.showEmptyState()

        // 入力済みの場合
        } else {
            passwordInputField.showInputState()
        }
    }

    /**
     * 生年月日が入力済みか判定
     */
    private fun isDateOfBirthFilled() : Boolean {
        // TextUtils.isEmpty is true only for null or length zero, so text made only of spaces
        // counts as filled; the zip and email checks below behave the same way.
        return !TextUtils.isEmpty(dateOfBirthText.text)
    }

    /**
     * 郵便番号が入力済みか判定
     */
    private fun isZipCodeFilled() : Boolean {
        return !TextUtils.isEmpty(zipCodeText.text)
    }

    /**
     * メールアドレス入力欄が入力済みか判定
     */
    private fun isEmailFilled() : Boolean {
        return !TextUtils.isEmpty(emailText.text)
    }

    /**
     * 送信ボタンのリアクション更新
     */
    private fun updateSendButton() {
        // 各入力欄が入力済みか取得
        val isSelectedDateOfBirth = isDateOfBirthFilled()
        // Enabling ignores which cell is selected. For example, with the zip cell selected, an
        // email, an empty zip code and "1990/1/5" left in the date field give (true || false) &&
        // true = true; validateForm then reports the empty zip code.
        val isSelectedZipCode = isZipCodeFilled()
        val isSelectedEmail = isEmailFilled()

        // 送信ボタン有効化条件：メールアドレスと、郵便番号または生年月日が入力されている
        val isAbleSend = (isSelectedDateOfBirth || isSelectedZipCode) && isSelectedEmail

        // 送信ボタンを有効化
        if (isAbleSend) {
            // 送信ボタンアクティブ
            ButtonStyler.applyStyle(rootActivity, sendButton)

            // 送信ボタンを無効化
        } else {
            // 送信ボタン非アクティブ
            sendButton.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            // Disabled look: a fixed drawable and a fixed text color parsed from a hex string; the
            // enabled look comes from ButtonStyler.applyStyle.
            val nonActiveColor = Color.parseColor("#A2A2A2")
            sendButton.setTextColor(nonActiveColor)
        }
        // Clickability follows the same condition as the look, so both change together on every
        // call.
        sendButton.setClickable(isAbleSend)
    }

    /**
     * エラーテキストを表示する
     * @param textView エラーテキストを表示したいTextView
     * @param errorText エラー表示テキスト
     * @param textColor テキストカラー
     */
    fun showErrorText(textView: TextView, errorText: String, textColor: Int){
        // エラーテキストを表示
        textView.visibility = View.VISIBLE

        // エラーテキスト設定
        textView.text = errorText
        // テキストカラー設定
        textView.setTextColor(textColor)
    }
    /**
     * 生年月日参照のリスナー実装
     */
    class DateOfBirthExpansionListener(
    ) : ExpandableView.OnExpansionUpdateListener {
        /**
         * Nothing happens on expansion updates; expanding and collapsing are driven from
         * updateSelectionState.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
        }
    }

    /**
     * 郵便番号参照のリスナー実装
     */
    class ZipCodeExpansionListener(
    ) : ExpandableView.OnExpansionUpdateListener {
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
        }
    }

    /**
     * 入力完了画面へ遷移する
     */
    private fun navigateToCompleteScreen() {

        // LEFT_NAVI_HIDE は BACK_SETTINGS の反転値
        val bundle = Bundle()

        bundle.putBoolean("LEFT_NAVI_HIDE", !rootActivity.isFromSettings())
        bundle.putBoolean("BACK_SETTINGS", rootActivity.isFromSettings())

        // 完了画面の種別を渡す
        bundle.putInt("COMPLETE_TYPE", 2)

        // 完了画面に遷移
        navigator.navigate(
            screenName,
            "move_user_account_change_complete",
            bundle
        )
    }

    /**
     * A positive height adds or resizes a bottom spacer so the content ends above the keyboard;
     * zero or less shrinks an existing spacer to height 0 but keeps it and its constraints.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // heightはピクセル単位で渡される
        Log.d(screenName, "onNotifyKeyboardHeightChanged in pixels: $height")

        if (height > 0) {
            val marginView = keyboardSpacer
            // Activity のコンテンツ レイアウトの参照を取得
            if (marginView == null) {
                // キーボードの開きに連動して動くスペーサーを追加
                val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                val insetLayout = LinearLayout(rootActivity)
                insetLayout.orientation = LinearLayout.VERTICAL
                insetLayout.layoutParams = layoutParams
                // A generated id is needed so that ConstraintSet can refer to the spacer in the
                // connections below.
                insetLayout.id = View.generateViewId()
                passwordResetLayout?.addView(insetLayout)
                val set = ConstraintSet()
                // The spacer is added first; the set then clones the current constraints, pins the
                // spacer to the parent's bottom and the contents layout's bottom to the spacer's
                // top. Example: a height of 800 gives an 800-pixel spacer and lifts the content
                // bottom by 800 pixels.
                set.clone(passwordResetLayout)
                set.connect(insetLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.connect(R.id.contents_linearLayout, ConstraintSet.BOTTOM, insetLayout.id, ConstraintSet.TOP)
                set.applyTo(passwordResetLayout)
                keyboardSpacer = insetLayout
            } else {
                // キーボードの高さに合わせてスペーサーの高さを変更する
                val layer: ViewGroup.LayoutParams = marginView.layoutParams
                // Later height changes only resize the existing spacer; the constraints set when
                // it was created remain.
                layer.height = height
                marginView.layoutParams = layer
            }
        } else {
            keyboardSpacer?.let {
                val layer: ViewGroup.LayoutParams = it.layoutParams
                // The spacer keeps its constraints at height 0, so the content bottom returns to
                // the parent's bottom without the constraint set being rebuilt.
                layer.height = 0
                it.layoutParams = layer
            }
        }
    }

    override fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        // When the keyboard hides, focus moves to the whole layout so that no input keeps it.
        if (!isVisible) {
            // フォーカスをレイアウト全体に移す
            passwordResetLayout?.requestFocus()
        }
    }
}
