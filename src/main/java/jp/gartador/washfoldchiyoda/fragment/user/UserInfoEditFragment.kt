/*
 * A fragment screen that shows the user's question form, either inside the registration flow or as
 * an edit screen chosen by a fragment argument. On view creation it builds the form from questions
 * the root activity already holds, then asks the view model for saved answers (user with an ID) or
 * registration answers. Results come back through the view model's event flow, and the inner
 * collector turns them into spinner state, filled-in answers and dialogs. The buttons validate,
 * collect answers as JSON and save, update or navigate by app mode. A keyboard observer, started
 * in onResume and dropped in onPause, resizes a spacer on the root constraint layout so the
 * content sits above the keyboard.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.app.AlertDialog
import android.content.Context.INPUT_METHOD_SERVICE
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import g7.QuestionAdapter
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.common.fragment.AbstractCommonFragment
import jp.gartador.washfoldchiyoda.common.method.DialogUtils
import jp.gartador.washfoldchiyoda.fragment.ui.components.ButtonStyler
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserInfoViewModel
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserInfoViewModel.UserInfoViewModelFactory
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import util.KeyboardHeightObserver
import util.setOnClickAction

class UserInfoEditFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener {

    private lateinit var rootActivity: RootActivityImpl

    /**
     * Obtained with this fragment as the owner, so the same instance and its event flow outlive a
     * view destroyed and rebuilt from the back stack.
     */
    private var viewModel : UserInfoViewModel? = null

    /**
     * Decides which button set is shown and which button updateNextButton restyles; false unless
     * the argument is present and true.
     */
    private var isEditMode: Boolean = false

    private var rootLayout : ConstraintLayout? = null
    private lateinit var contentsView : LinearLayout
    private lateinit var explainText : TextView
    private lateinit var nextButton: Button
    private lateinit var skipButton: Button
    private lateinit var registerButton: Button
    private lateinit var backButton: Button
    /**
     * Built in bindViews; validateAnswers and applyAnswers depend on it having been created there
     * first.
     */
    private lateinit var userQuestionCreator: QuestionFormController

    /**
     * Stays null when registerData holds no question set, and the form controller then receives
     * null.
     */
    private var questionAdapter : QuestionAdapter? = null

    /**
     * Created lazily on the first positive keyboard height and removed with the view in
     * onDestroyView.
     */
    private var keyboardSpacer: LinearLayout? = null
    /**
     * Set in onPause and consumed once in onResume.
     */
    private var reloadOnResume = false
    private var keyboardObserver: KeyboardHeightObserver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 引数に応じて編集モードフラグを設定
        isEditMode = arguments?.containsKey("USER_INFO_EDIT") == true
                && arguments?.getBoolean("USER_INFO_EDIT", false) == true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The cast throws if the host activity is not a RootActivityImpl; every later step uses
        // this reference.
        rootActivity = (activity as RootActivityImpl)

        // ViewModel初期化
        val factory = UserInfoViewModelFactory(rootActivity)
        this.viewModel = ViewModelProvider(this, factory).get(UserInfoViewModel::class.java)

        val view = inflater.inflate(R.layout.fragment_user_info_edit, container, false)

        // Views and the form controller exist before any load request is started below.
        bindViews(view)

        // A user with a non-empty ID gets saved answers from the server. Otherwise, registration
        // answers are loaded only when both URLs below are set and not blank.
        if (RootActivityImpl.user_data.user_ID.isNotEmpty()) {
            viewModel?.loadAnswers(
                rootActivity.container_app_id,
                RootActivityImpl.user_data.user_ID
            )
        } else {
            val urlProfileEdit = rootActivity.registerData.getUrlProfileEdit()
            val urlCardEdit = rootActivity.registerData.getUrlCardEdit()

            if (!urlProfileEdit.isNullOrBlank() && !urlCardEdit.isNullOrBlank()) {
                viewModel?.loadRegisterAnswers()
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The spacer was added to the root layout at runtime and is detached with its view before
        // the reference is dropped, so the next view gets a spacer of its own. The cast requires
        // it to still have a parent.
        keyboardSpacer?.let { spacer ->
            val parent = spacer.parent as ViewGroup
            parent.removeView(spacer)
            keyboardSpacer = null
        }
    }

    override fun onPause() {
        super.onPause()

        // キーボードを閉じる
        hideKeyboard()

        // A request cancelled here never reports, so the progress indicator goes with it, and
        // answers that had not loaded yet load again on resume.
        reloadOnResume = viewModel?.getEvent()?.value == CardEvent.Loading && viewModel?.getUserAnswer() == null
        // The flag above is computed before cancelRequests runs.
        viewModel?.cancelRequests()
        rootActivity.setLoadingVisible(false)

        // The observer reference is dropped here so that onResume's null check builds and starts a
        // fresh one.
        keyboardObserver?.setKeyboardHeightListener(null)
        keyboardObserver = null
    }

    override fun onResume() {
        super.onResume()
        // Example: paused while the answer request was still loading with no answer stored, so on
        // return loadAnswers runs once and the flag goes back to false.
        if (reloadOnResume) {
            reloadOnResume = false
            viewModel?.loadAnswers(rootActivity.container_app_id, RootActivityImpl.user_data.user_ID)
        }

        rootActivity.refreshHeader()
        rootActivity.headerBar.setLeftButtonType(1)
        rootActivity.headerBar.setLeftSubButtonType(1)
        rootActivity.headerBar.setRightButtonType(4)
        rootActivity.headerBar.setRightSubButtonType(4)
        rootActivity.setHeaderVisible(true)

        // ヘッダーの店舗ボタンの表示制御
        rootActivity.setFooterVisible(false)

        // Guarded by the null check, so a resume without a prior pause does not start a second
        // observer.
        if (keyboardObserver == null) {
            keyboardObserver = KeyboardHeightObserver(rootActivity)

            keyboardObserver?.setKeyboardHeightListener(this)
            keyboardObserver?.start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is tied to the view's lifecycle and stops when the view is destroyed, so
            // a view made again on return from the back stack has the only collector.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel?.getEvent()
                    ?.collect(ViewModelEventHandler())
            }
        }
    }

    /**
     * Wires all four buttons, sets their visibility by mode, then builds the question form and
     * styles the active button.
     */
    private fun bindViews(view: View) {
        rootLayout = view.findViewById<ConstraintLayout>(R.id.info_constraintLayout)
        contentsView = view.findViewById(R.id.contents_linearLayout)
        explainText = view.findViewById(R.id.input_information_explain_textView)

        nextButton = view.findViewById(R.id.next_button)
        // The answers are saved only when at least one was collected, but navigation happens
        // whenever validation passes. Example: a valid form yielding an empty answer object skips
        // saveAnswers and still navigates.
        nextButton.setOnClickAction(activity) {
            if (validateAnswers()) {
                // 取得した質問回答をAPIのパラメータ生成
                val answerName = JSONObject()
                val answerArray = JSONArray()
                userQuestionCreator.collectAnswers(answerName, answerArray)
                if (answerName.length() > 0) {
                    val apiParams = JSONObject()
                    apiParams.put("answer", answerName)

                    // ユーザー回答更新
                    viewModel?.saveAnswers(
                        apiParams.toString(),
                        answerArray.toString()
                    )
                }

                // Delivery is checked first, so when both delivery and pre-opening report true the
                // favourite-shop route is used.
                val event = when {
                    RootActivityImpl.appMode.isDelivery() -> "move_user_register_favorite_shop"
                    RootActivityImpl.appMode.isPreOpening() -> "move_introduction_guide"
                    // それ以外は会員登録確認画面へ遷移
                    else -> "move_user_register_confirm"
                }
                // Navigation is started right after saveAnswers is requested; it does not wait for
                // the save result.
                navigator.navigate(
                    screenName,
                    event,
                    null
                )
            }
        }

        skipButton = view.findViewById(R.id.skip_button)
        skipButton.setOnClickAction(activity) {
            // Skipping records the skip in registerData and navigates without validating or
            // collecting any answer.
            rootActivity.registerData.setAnswerSkipped()

            val event = when {
                RootActivityImpl.appMode.isDelivery() -> "move_user_register_favorite_shop"
                RootActivityImpl.appMode.isPreOpening() -> "move_introduction_guide"
                // それ以外は会員登録確認画面へ遷移
                else -> "move_user_register_confirm"
            }
            navigator.navigate(
                screenName,
                event,
                null
            )
        }

        registerButton = view.findViewById(R.id.do_register_button)
        // Unlike the next button, this one does not navigate. The update runs only for a non-empty
        // user ID with at least one answer, and its outcome arrives as the update_answers event.
        registerButton.setOnClickAction(activity) {
            if (validateAnswers()) {
                // 取得した質問回答をAPIのパラメータ生成
                val answerName = JSONObject()
                val answerArray = JSONArray()
                userQuestionCreator.collectAnswers(answerName, answerArray)
                if (answerName.length() > 0) {
                    val apiParams = JSONObject()
                    apiParams.put("answer", answerName)

                    // ユーザー回答更新
                    if (RootActivityImpl.user_data.user_ID.isNotEmpty()) {
                        viewModel?.updateAnswers(
                            rootActivity.container_app_id,
                            RootActivityImpl.user_data.user_ID,
                            apiParams.toString(),
                            answerArray.toString()
                        )
                    }
                }
            }
        }

        backButton = view.findViewById(R.id.back_button)
        backButton.setOnClickAction(activity) {
            // 直前の画面に戻る
            rootActivity.supportFragmentManager.popBackStack()
        }

        if (isEditMode) {
            // 編集用の画面の場合
            explainText.visibility = View.GONE
            nextButton.visibility = View.GONE
            skipButton.visibility = View.GONE
            registerButton.visibility = View.VISIBLE
            backButton.visibility = View.VISIBLE
        } else {
            // ユーザー登録画面遷移の場合
            explainText.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            skipButton.visibility = View.VISIBLE
            registerButton.visibility = View.GONE
            backButton.visibility = View.GONE
        }

        // 取得済みのアンケート情報から画面の生成
        if (rootActivity.registerData.getUserQuestion() != null) {
            val userQuestion = rootActivity.registerData.getUserQuestion()
            val answers = userQuestion!!.getQuestions()
            questionAdapter = QuestionAdapter(answers)
        }
        userQuestionCreator = QuestionFormController(
            rootActivity, this,
            contentsView, questionAdapter
        ).apply {
            val btnNormalColor = ButtonStyler.normalColor(rootActivity)
            val btnHighlightColor = ButtonStyler.highlightColor(rootActivity)
            setColors(
                QuestionFormController.CheckBocColors(
                    btnNormalColor,
                    btnHighlightColor,
                    "#FFFFFFFF"
                )
            )
            // The controller reports completion through this listener, which restyles the active
            // button.
            setListener(object : QuestionFormController.Listener {
                override fun onCompleted() {
                    updateNextButton()
                }
            })
            // Runs after colours and listener are set, so the built views and callbacks use them.
            buildViews()
        }

        // Styles the active button once at build time, before any completion callback.
        updateNextButton()
    }

    /**
     * 次へボタン・登録ボタンの状態を更新する
     */
    private fun updateNextButton() {
        // Only the button visible in the current mode is restyled and made clickable; validity is
        // checked later on click through validateAnswers.
        if (isEditMode) {
            ButtonStyler.applyStyle(rootActivity, registerButton)
            registerButton.isClickable = true
        } else {
            ButtonStyler.applyStyle(rootActivity, nextButton)
            nextButton.isClickable = true
        }
    }

    private fun validateAnswers(): Boolean {
        return userQuestionCreator.isAllValid()
    }

    /**
     * 取得した会員情報登録ユーザーの回答から画面生成
     */
    private fun applyAnswers() {
        // The stored answer may be null, and is passed to the controller as it is.
        val userInfo = viewModel?.getUserAnswer()
        userQuestionCreator.applyAnswers(userInfo)
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    private fun hideKeyboard() {
        val focusView = activity?.currentFocus
        focusView?.let { v ->
            val imm =
                activity?.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(v.windowToken,0)
        }
    }

    /**
     * The first positive height creates the spacer at that height, pins it to the parent's bottom
     * and hangs spaceEnd's bottom on its top. Later heights only resize it, and a zero height
     * shrinks it to 0 instead of removing it. Example: 800 puts spaceEnd 800 px above the bottom;
     * a following 0 brings it back to the bottom.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        Log.d(
            screenName, "onNotifyKeyboardHeightChanged in pixels: " + height
        )
        // キーボードの高さ分だけスペーサーでViewを押し上げる
        if (height > 0) {
            if (keyboardSpacer == null) {
                val spacerParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
                )

                keyboardSpacer = LinearLayout(rootActivity)
                keyboardSpacer?.orientation = LinearLayout.VERTICAL
                keyboardSpacer?.layoutParams = spacerParams
                keyboardSpacer?.id = View.generateViewId()
                rootLayout?.addView(keyboardSpacer)
                // ConstraintLayoutの制約を更新
                val constraintSet = ConstraintSet()
                // Cloning keeps every existing constraint of the root layout, so only the two
                // connections below change.
                constraintSet.clone(rootLayout)
                // スペーサーの制約を設定
                constraintSet.connect(keyboardSpacer?.id ?: 0, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                // スペーサー要素の位置を動的に設定
                constraintSet.connect(R.id.spaceEnd,
                    ConstraintSet.BOTTOM, keyboardSpacer?.id ?: 0, ConstraintSet.TOP )

                // Applying the set replaces the root layout's constraints with the cloned set plus
                // the two new connections.
                constraintSet.applyTo(rootLayout)
            } else {
                val lp = keyboardSpacer?.layoutParams
                lp?.height = height
                keyboardSpacer?.layoutParams = lp
            }
        } else {
            // A zero height before the keyboard has ever shown creates nothing.
            if (keyboardSpacer != null) {
                val lp = keyboardSpacer?.layoutParams
                lp?.height = 0
                keyboardSpacer?.layoutParams = lp
            }
        }
    }

    override fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        // フォーカス制御
        if (!isVisible) {
            // When the keyboard hides, focus moves to the root layout so that no field keeps
            // it.
            rootLayout?.requestFocus()
        }
    }

    /**
     * An inner class, so event handling can reach the fragment's views, view model and resources
     * directly.
     */
    private inner class ViewModelEventHandler : FlowCollector<CardEvent> {
        override suspend fun emit(cardEvent: CardEvent) {
            when (cardEvent) {
                // ローディング処理
                is CardEvent.Loading -> {
                    // ローディングスピナー処理
                    rootActivity.setLoadingVisible(true)
                }
                // 成功時処理
                is CardEvent.Success<*> -> {
                    // スピナーを停止
                    val eventName = cardEvent.result as String
                    // A Success result that is not a String makes the cast above throw a
                    // ClassCastException. Unknown event names only hide the spinner.
                    when (eventName) {
                        // ユーザーが回答した内容の読み取り成功
                        "get_answers" -> {
                            // Answers are applied to the form before the spinner is hidden.
                            applyAnswers()
                            rootActivity.setLoadingVisible(false)
                        }
                        // ユーザー回答内容の更新
                        "update_answers" -> {
                            rootActivity.setLoadingVisible(false)
                            DialogUtils.showAlertDialog(
                                rootActivity,
                                "",
                                getString(R.string.change_user_info_update_success_text),
                                getString(R.string.dialog_button_ok)
                            )
                        }
                        else -> {
                            rootActivity.setLoadingVisible(false)
                        }
                    }
                }
                // 失敗時処理
                is CardEvent.Failed -> {
                    // The spinner is hidden before either error dialog is shown.
                    rootActivity.setLoadingVisible(false)
                    // The code is compared as the text "403".
                    // Any other message is shown as the dialog body.
                    val err = cardEvent.message
                    // エラーコードが403の場合
                    if (err == "403") {
                        // The span covers the whole title, from 0 to its length, so the entire
                        // title is centered.
                        val mTitle = SpannableString(getString(R.string.dialog_error_title))
                        mTitle.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            0, mTitle.length, 0)
                        val dialogError = AlertDialog.Builder(rootActivity)
                            .setTitle(mTitle)
                            .setMessage(getString(R.string.error_login_authentication))
                            .setPositiveButton(getString(R.string.dialog_button_ok))
                            { _, _ ->
                                // 直前の画面に戻る
                                rootActivity.supportFragmentManager.popBackStack()
                            }.show()
                        // Set after show, the dialog cannot be cancelled by back or an outside
                        // tap, so OK, which pops the back stack, is the only way out.
                        dialogError.setCancelable(false)
                    } else {
                        // Any other failure shows its message as the dialog body and leaves the
                        // screen in place.
                        DialogUtils.showAlertDialog(
                            rootActivity,
                            getString(R.string.dialog_error_title),
                            err,
                            getString(R.string.dialog_button_ok)
                        )
                    }
                }
                else -> {}
            }
        }
    }

}
