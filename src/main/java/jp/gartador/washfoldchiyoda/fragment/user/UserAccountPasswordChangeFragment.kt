/*
 * Runs a screen where the user sets a new password, either by proving the current one or, when the
 * CHANGING_PASSWORD_REQUIREMENT argument is true, with the stored email shown in place of that
 * field. onCreate reads the arguments, and onCreateView gets the view model and lets bindViews
 * build the input fields in code and wire their watchers and buttons. The register button runs
 * validateInputs and then sends one of three request shapes through the view model, chosen by
 * loginData.status. Results come back as CardEvent values on a flow collected in onViewCreated by
 * PasswordChangeStateCollector, which switches the loading indicator, navigates or shows an inline
 * completion view, or opens an error dialog. A keyboard observer lives from onResume to onPause
 * and resizes a spacer under the contents so the fields stay above the keyboard.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.app.AlertDialog
import android.graphics.Color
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
import jp.gartador.washfoldchiyoda.common.method.DialogUtils
import jp.gartador.washfoldchiyoda.fragment.ui.components.ButtonStyler
import jp.gartador.washfoldchiyoda.fragment.ui.components.ComponentLayouts
import jp.gartador.washfoldchiyoda.fragment.ui.components.PasswordInputField
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.CardEvent
import jp.gartador.washfoldchiyoda.omiseapp.viewmodel.UserAccountViewModel

import model.LoginData

import util.setOnClickAction
import util.KeyboardHeightObserver
import util.PasswordValidator
import util.PreferenceStore
import util.SettingsStore

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import org.json.JSONObject

class UserAccountPasswordChangeFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener {
    /**
     * Set in onCreateView by casting the host activity; onResume, onPause and the collector all
     * use it, so they rely on the view having been created first.
     */
    private lateinit var rootActivity: RootActivityImpl
    /**
     * Parent that receives the keyboard spacer and whose constraints are rewritten when the spacer
     * is first added.
     */
    private var rootLayout: ConstraintLayout? = null
    /**
     * Null until the first positive keyboard height arrives; after that it is resized rather than
     * created again, until onDestroyView drops it.
     */
    private var keyboardSpacer: LinearLayout? = null
    /**
     * Non-null only between onResume and onPause, which gives at most one listening observer at a
     * time.
     */
    private var keyboardObserver: KeyboardHeightObserver? = null
    private var contentsLayout: LinearLayout? = null
    private var completeButton: Button? = null
    /**
     * Must be set before bindViews runs. When true, currentPasswordText and
     * currentPasswordCheckTextView are never assigned, so any code that reads them has to check
     * this flag first.
     */
    private var changingPassword: Boolean = false
    private var viewModel: UserAccountViewModel? = null
    /**
     * Label above either the email or the current-password field; markFieldError turns it to the
     * error colour.
     */
    private lateinit var currentPasswordTitleText: TextView
    private lateinit var currentPasswordText: PasswordInputField
    private lateinit var currentPasswordCheckTextView: TextView
    /**
     * Shared by the new and confirm fields, so an error on either one colours this single title,
     * and clearing either one resets it.
     */
    private lateinit var passwordTitleText: TextView
    private lateinit var passwordText: PasswordInputField
    private lateinit var passwordCheckTextView: TextView
    private lateinit var confirmPasswordText: PasswordInputField
    private lateinit var confirmPasswordCheckTextView: TextView
    private lateinit var registerButton: Button
    private lateinit var backButton: Button
    /**
     * Its status picks the request built in the register click handler; status 110 and 120 each
     * have a branch of their own.
     */
    private var loginData: LoginData? = null
    /**
     * Read only by the status 110 branch, as the old password in place of anything typed on
     * screen.
     */
    private var oldPassword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each argument falls back when the bundle or the key is absent: false, a new LoginData
        // and an empty string.
        if (arguments != null && requireArguments().containsKey("CHANGING_PASSWORD_REQUIREMENT")) {
            changingPassword = requireArguments().getBoolean("CHANGING_PASSWORD_REQUIREMENT", false)
        } else {
            changingPassword = false
        }
        if (arguments != null && requireArguments().containsKey("LOGIN_DATA")) {
            // The key can be present and still yield null, and then the register handler takes its
            // final branch.
            loginData = requireArguments().getParcelable<LoginData>("LOGIN_DATA")
        } else {
            loginData = LoginData()
        }
        oldPassword = if (arguments != null && requireArguments().containsKey("OLD_PASSWORD")) {
            requireArguments().getString("OLD_PASSWORD", "")
        } else {
            ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootActivity = activity as RootActivityImpl
        val viewModelFactory = UserAccountViewModel.Factory(rootActivity)
        // Scoped to this fragment, so the same view model and its event flow outlive a destroyed
        // and recreated view while the fragment stays.
        viewModel = ViewModelProvider(this, viewModelFactory).get(UserAccountViewModel::class.java)
        val layout = inflater.inflate(R.layout.fragment_user_account_password_change, container, false)
        // Runs after onCreate, so changingPassword is already known when deciding which
        // current-field widgets to build.
        bindViews(layout)
        return layout
    }

    /**
     * The spacer is kept across pause and resume and is detached only here, with its view, so the
     * next view gets a spacer of its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Removal goes through the spacer's parent; clearing the field lets
        // onKeyboardHeightChanged build and constrain a fresh spacer for the next view.
        if (keyboardSpacer != null) {
            (keyboardSpacer!!.parent as ViewGroup).removeView(keyboardSpacer)
            keyboardSpacer = null
        }
    }

    override fun onPause() {
        super.onPause()
        // A cancelled request never reports, so the progress indicator goes with it.
        viewModel?.cancelJobs()
        rootActivity.setLoadingVisible(false)
        // The listener is detached before the reference is dropped, so height callbacks stop
        // reaching a paused fragment; onResume creates a new observer.
        if (keyboardObserver != null) {
            keyboardObserver!!.setKeyboardHeightListener(null)
            keyboardObserver = null
        }
    }

    override fun onResume() {
        super.onResume()

        rootActivity.refreshHeader()

        // These types are applied again on each resume; showCompleteViewContent later switches the
        // left pair to type 3.
        rootActivity.headerBar.setLeftButtonType(1)
        rootActivity.headerBar.setLeftSubButtonType(1)
        rootActivity.headerBar.setRightButtonType(4)
        rootActivity.headerBar.setRightSubButtonType(4)
        rootActivity.setHeaderVisible(true)

        rootActivity.setFooterVisible(false)

        // The null check prevents a second observer when onResume runs without an onPause in
        // between.
        if (keyboardObserver == null) {
            keyboardObserver = KeyboardHeightObserver(rootActivity)
            keyboardObserver!!.setKeyboardHeightListener(this)
            keyboardObserver!!.start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection follows this view and stops when it is destroyed, so a view made again
            // on return from the back stack has the only collector. onPause cancels the request,
            // so no result arrives while the screen is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // viewModel is assigned in onCreateView, which runs before onViewCreated; if it is
                // still null the block ends without collecting.
                val flow = viewModel?.events() ?: return@repeatOnLifecycle
                flow.collect(PasswordChangeStateCollector(this@UserAccountPasswordChangeFragment))
            }
        }
    }

    /**
     * The first positive height creates the spacer, pins it to the parent bottom and pins the
     * contents bottom to the spacer top, so the contents end above the keyboard. Later heights
     * only resize it. A zero or negative height collapses it to 0 and keeps it and its
     * constraints. For example, 800 sets an 800 px gap under the contents; a following 0 puts the
     * contents bottom back at the parent bottom.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        Log.d(screenName, "onNotifyKeyboardHeightChanged in pixels: $height")
        if (height > 0) {
            if (keyboardSpacer == null) {
                // The height is the keyboard height in pixels.
                val spacerParam = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                keyboardSpacer = LinearLayout(rootActivity).apply {
                    this.orientation = LinearLayout.VERTICAL
                    layoutParams = spacerParam
                    // ConstraintSet links views by id, so the new view needs a generated one
                    // before connect can name it.
                    id = View.generateViewId()
                }
                rootLayout?.addView(keyboardSpacer)

                ConstraintSet().apply {
                    // Cloning first keeps the existing constraints of the other children, because
                    // applyTo replaces the whole set.
                    clone(rootLayout)
                    connect(
                        keyboardSpacer!!.id, ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
                    )
                    connect(
                        R.id.contents_linearLayout, ConstraintSet.BOTTOM,
                        keyboardSpacer!!.id, ConstraintSet.TOP
                    )
                    applyTo(rootLayout)
                }
            } else {
                val spacerParam = keyboardSpacer!!.layoutParams
                spacerParam.height = height
                keyboardSpacer!!.layoutParams = spacerParam
            }
        } else if (keyboardSpacer != null) {
            val spacerParam = keyboardSpacer!!.layoutParams
            spacerParam.height = 0
            keyboardSpacer!!.layoutParams = spacerParam
        }
    }

    override fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        // Moving focus to the root when the keyboard hides takes it off whichever input field held
        // it.
        if (!isVisible) {
            rootLayout?.requestFocus()
        }
    }

    /**
     * Builds the password widgets at runtime inside layouts taken from the inflated XML. Every
     * input gets two watchers: one clears its error display on each change, and the other
     * re-checks whether the register button may be active. The watchers name check views that are
     * assigned a few lines later. This works only because the watchers fire on later edits, not
     * while they are being registered.
     */
    private fun bindViews(view: View) {
        rootLayout = view.findViewById<ConstraintLayout>(R.id.password_change_constraintLayout)
        contentsLayout = view.findViewById<LinearLayout>(R.id.contents_linearLayout)
        currentPasswordTitleText = view.findViewById(R.id.current_email_or_password_input_title_textView)

        val currentLayout = view.findViewById<LinearLayout>(R.id.current_email_or_password_input_linearLayout)
        // In this mode the email from SettingsStore is shown as plain text and no current-password
        // input or check view is created.
        if (changingPassword) {
            currentPasswordTitleText.setText(R.string.password_reset_email_text)
            val emailView = TextView(rootActivity).apply {
                text = SettingsStore.getInstance(rootActivity).getString("email")
                setTextColor(resources.getColor(R.color.colorBlack, null))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            }
            currentLayout.addView(emailView, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10.0f, 20.0f, 0.0f, 0.0f))
        } else {
            currentPasswordText = ButtonStyler.createInputField(rootActivity)
            currentPasswordText.hint = getString(R.string.password_reset_current_password_place_holder_text)
            currentLayout.addView(currentPasswordText, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f, 20.0f, 0.0f, 0.0f))
            currentPasswordText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each keystroke clears any error left by validateInputs on this field.
                    markFieldValid(currentPasswordText, currentPasswordTitleText, currentPasswordCheckTextView)
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            currentPasswordText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) updateRegisterButton()
                }
            })

            // Starts hidden and is shown only by showErrorText through markFieldError.
            currentPasswordCheckTextView = TextView(requireContext())
            currentPasswordCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
            currentPasswordCheckTextView.gravity = Gravity.START
            currentLayout.addView(
                currentPasswordCheckTextView,
                ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f, 5.0f, 0.0f, 0.0f)
            )
            currentPasswordCheckTextView.visibility = View.GONE
        }

        passwordTitleText = view.findViewById(R.id.new_password_input_title_textView)
        val newPasswordLayout = view.findViewById<LinearLayout>(R.id.password_change_new_email_input_linearLayout)
        passwordText = ButtonStyler.createInputField(rootActivity)
        passwordText.hint = getString(R.string.password_reset_new_password_place_holder_text)
        newPasswordLayout.addView(passwordText, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f, 20.0f, 0.0f, 0.0f))

        passwordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Same pairing as the current field: typing clears the error state and hides this
                // field's check view.
                markFieldValid(passwordText, passwordTitleText, passwordCheckTextView)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        passwordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null) updateRegisterButton()
            }
        })

        passwordCheckTextView = TextView(requireContext())
        passwordCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
        passwordCheckTextView.gravity = Gravity.START
        newPasswordLayout.addView(passwordCheckTextView, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f, 5.0f, 0.0f, 0.0f))
        passwordCheckTextView.visibility = View.GONE

        confirmPasswordText = ButtonStyler.createInputField(rootActivity)
        confirmPasswordText.hint = getString(R.string.password_change_new_password_place_holder_text)
        newPasswordLayout.addView(confirmPasswordText, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f, 20.0f, 0.0f, 0.0f))

        confirmPasswordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Uses passwordTitleText as well, so typing here also resets the new-password
                // title colour.
                markFieldValid(confirmPasswordText, passwordTitleText, confirmPasswordCheckTextView)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        confirmPasswordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null) updateRegisterButton()
            }
        })

        confirmPasswordCheckTextView = TextView(requireContext())
        confirmPasswordCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
        confirmPasswordCheckTextView.gravity = Gravity.START
        newPasswordLayout.addView(
            confirmPasswordCheckTextView,
            ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f, 5.0f, 0.0f, 0.0f)
        )
        confirmPasswordCheckTextView.visibility = View.GONE

        registerButton = view.findViewById(R.id.do_register_button)
        // Nothing is sent unless every check in validateInputs passes.
        registerButton.setOnClickAction(activity) {
            if (validateInputs()) {
                val localLoginData = loginData
                // Status 110 takes the user id and access token from loginData and the old
                // password from the OLD_PASSWORD argument, not from the screen.
                if (localLoginData != null && localLoginData.status == 110) {
                    val bodyJson = JSONObject()
                    // The body is sent as a JSON string, and the new password is also passed as a
                    // separate argument.
                    bodyJson.put("new_password", passwordText.text.toString())
                    bodyJson.put("old_password", oldPassword)
                    viewModel?.changePassword(
                        rootActivity.container_app_id,
                        localLoginData.userId,
                        localLoginData.accessToken,
                        passwordText.text.toString(),
                        bodyJson.toString()
                    )
                } else if (localLoginData != null && localLoginData.status == 120) {
                    // Status 120 takes the reset path: the body carries the one-time token and app
                    // id instead of an old password, and no access token is passed.
                    val bodyJson = JSONObject()
                    bodyJson.put("password", passwordText.text.toString())
                    bodyJson.put("app_id", rootActivity.container_app_id)
                    bodyJson.put("onetime_token", localLoginData.onetimeToken)
                    viewModel?.resetPassword(
                        rootActivity.container_app_id,
                        resolveUserId(),
                        passwordText.text.toString(),
                        bodyJson.toString()
                    )
                } else {
                    // Any other case, including a null loginData, uses the typed current password
                    // and the auth token stored for this app id.
                    val bodyJson = JSONObject()
                    bodyJson.put("new_password", passwordText.text.toString())
                    bodyJson.put("old_password", currentPasswordText.text.toString())
                    viewModel?.changePassword(
                        rootActivity.container_app_id,
                        resolveUserId(),
                        PreferenceStore.getInstance(context).getAuthToken(rootActivity.container_app_id),
                        passwordText.text.toString(),
                        bodyJson.toString()
                    )
                }
            }
        }

        backButton = view.findViewById(R.id.back_button)
        backButton.setOnClickAction(activity) {
            // Pops the activity's fragment back stack, the same call the 403 dialog's button
            // makes.
            rootActivity.supportFragmentManager.popBackStack()
        }

        // Called once at bind time so the button starts inactive while all fields are empty.
        updateRegisterButton()
    }

    /**
     * The button is active only when the current field (or email mode), the new field and the
     * confirm field are all filled. When inactive it gets the non-active drawable, grey text and
     * isClickable false; when active it gets the shared style.
     */
    private fun updateRegisterButton() {
        val active = isCurrentPasswordFilled() && isPasswordFilled() && isConfirmPasswordFilled()
        if (active) {
            ButtonStyler.applyStyle(rootActivity, registerButton)
            registerButton.isClickable = true
        } else {
            registerButton.background =
                ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            registerButton.setTextColor(Color.parseColor("#A2A2A2"))
            registerButton.isClickable = false
        }
    }

    /**
     * Checks only for emptiness, so a confirm value of spaces counts as filled, unlike the blank
     * checks on the other two fields.
     */
    private fun isConfirmPasswordFilled(): Boolean = !TextUtils.isEmpty(confirmPasswordText.text)

    private fun isCurrentPasswordFilled(): Boolean {
        // In email mode the field does not exist, and returning early also avoids reading the
        // unassigned lateinit.
        if (changingPassword) return true
        val value = currentPasswordText.text
        return !value.isNullOrEmpty() && !value.isBlank()
    }

    private fun updateFieldIndicator(field: PasswordInputField) {
        // Empty text gives the empty state and any other text the input state; markFieldValid
        // relies on this.
        if (field.text.isNullOrEmpty()) {
            field.showEmptyState()
        } else {
            field.showInputState()
        }
    }

    private fun isPasswordFilled(): Boolean {
        val value = passwordText.text
        return !value.isNullOrEmpty() && !value.isBlank()
    }

    private fun isCurrentPasswordCorrect(): Boolean {
        // The typed text is compared with the view model's stored password. With a null view model
        // the comparison is against null and fails, which reports a mismatch.
        return currentPasswordText.text.toString() == viewModel?.getStoredPassword()
    }

    private fun doPasswordsMatch(): Boolean {
        return passwordText.text.toString() == confirmPasswordText.text.toString()
    }

    /**
     * Checks in order: current format (skipped in email mode), new format, confirm format, current
     * password correctness, then new-confirm match. It stops at the first failure and marks only
     * that field, while the fields already passed are marked valid. For example, if all three are
     * well formed but new and confirm differ, the mismatch message appears under the new-password
     * field.
     */
    private fun validateInputs(): Boolean {
        if (!changingPassword) {
            // All three format checks pass the same arguments, 8 and 20, to PasswordValidator.
            if (!PasswordValidator.isValidPassword(currentPasswordText.text.toString(), 8, 20)) {
                markFieldError(
                    currentPasswordText,
                    currentPasswordTitleText,
                    currentPasswordCheckTextView,
                    getString(R.string.error_validation_password)
                )
                return false
            }
            markFieldValid(currentPasswordText, currentPasswordTitleText, currentPasswordCheckTextView)
        }

        if (!PasswordValidator.isValidPassword(passwordText.text.toString(), 8, 20)) {
            markFieldError(
                passwordText,
                passwordTitleText,
                passwordCheckTextView,
                getString(R.string.error_validation_password)
            )
            return false
        }
        markFieldValid(passwordText, passwordTitleText, passwordCheckTextView)

        if (!PasswordValidator.isValidPassword(confirmPasswordText.text.toString(), 8, 20)) {
            markFieldError(
                confirmPasswordText,
                passwordTitleText,
                confirmPasswordCheckTextView,
                getString(R.string.error_validation_password)
            )
            return false
        }
        markFieldValid(confirmPasswordText, passwordTitleText, confirmPasswordCheckTextView)

        // Correctness is checked only after every format check, so a malformed current password
        // gets the format message rather than the mismatch one.
        if (!changingPassword && !isCurrentPasswordCorrect()) {
            markFieldError(
                currentPasswordText,
                currentPasswordTitleText,
                currentPasswordCheckTextView,
                getString(R.string.error_validation_mismatch_password)
            )
            return false
        } else if (!changingPassword) {
            markFieldValid(currentPasswordText, currentPasswordTitleText, currentPasswordCheckTextView)
        }

        if (!doPasswordsMatch()) {
            markFieldError(
                passwordText,
                passwordTitleText,
                passwordCheckTextView,
                getString(R.string.error_validation_mismatch_password)
            )
            return false
        }

        // Clears a mismatch error shown on the new field by an earlier attempt.
        markFieldValid(passwordText, passwordTitleText, passwordCheckTextView)
        return true
    }

    /**
     * Restores the normal look: the indicator follows the field content, the title goes black and
     * the message hides.
     */
    private fun markFieldValid(field: PasswordInputField, titleView: TextView, checkView: TextView) {
        updateFieldIndicator(field)
        titleView.setTextColor(resources.getColor(R.color.colorBlack, null))
        checkView.visibility = View.GONE
    }

    /**
     * Colours the title and the message with the same error colour and puts the field in its error
     * state.
     */
    private fun markFieldError(
        field: PasswordInputField,
        titleView: TextView,
        checkView: TextView,
        message: String
    ) {
        titleView.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(checkView, message, resources.getColor(R.color.colorEditTextErrorLine, null))
        field.showErrorState()
    }

    /**
     * Prefers the in-memory user id and falls back to the id stored for this app id when it is
     * empty.
     */
    private fun resolveUserId(): String {
        var userId = RootActivityImpl.user_data.user_ID
        if (userId.isEmpty()) {
            userId = PreferenceStore.getInstance(context).getUserId(rootActivity.container_app_id)
        }
        return userId
    }

    private fun showCompleteViewContent() {
        // With no contents layout nothing changes, and the collector shows no completion.
        val realContentsLayout = contentsLayout ?: return
        rootActivity.headerBar.setLeftButtonType(3)
        rootActivity.headerBar.setLeftSubButtonType(3)
        realContentsLayout.removeAllViews()
        // Inflating with a root attaches the layout to it and returns that root, so the lookups
        // below search the contents layout.
        val completeView = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, realContentsLayout)

        completeView.findViewById<TextView>(R.id.complete_explain_textView)
            .setText(getString(R.string.register_complete_title))
        completeView.findViewById<TextView>(R.id.complete_info_textView)
            .setText(getString(R.string.password_change_complete_text))

        completeButton = completeView.findViewById<Button>(R.id.do_action_button)
        // If the inflated layout has no action button, the view is shown without a way forward.
        if (completeButton != null) {
            ButtonStyler.applyStyle(rootActivity, completeButton!!)
            completeButton!!.setOnClickListener {
                val data = Bundle().apply {
                    // The login route gets left navigation action type 6.
                    putInt("NAVIGATION_LEFT_ACTION_TYPE", 6)
                }
                navigator.navigate(screenName, "move_user_account_login", data)
            }
        }
    }

    /**
     * Shows the given message in the given colour, making the target visible first.
     */
    fun showErrorText(target: TextView, errorText: String, color: Int) {
        target.setVisibility(View.VISIBLE)
        target.setText(errorText)
        target.setTextColor(color)
    }

    /**
     * Turns view model events into screen changes, reaching into the fragment's private members as
     * a nested class. Loading shows the indicator. Completed hides it and then either navigates
     * away in email mode or swaps in the inline completion view. Failed hides it and shows a
     * dialog. Any other event is ignored.
     */
    private class PasswordChangeStateCollector(
        private val fragment: UserAccountPasswordChangeFragment
    ) : FlowCollector<CardEvent> {

        override suspend fun emit(uiState: CardEvent) {
            if (uiState is CardEvent.Loading) {
                fragment.rootActivity.setLoadingVisible(true)
                return
            }

            if (uiState is CardEvent.Completed) {
                fragment.rootActivity.setLoadingVisible(false)
                if (fragment.changingPassword) {
                    val data = Bundle().apply {
                        // LEFT_NAVI_HIDE is always the inverse of BACK_SETTINGS, as both come from
                        // the same isFromSettings call.
                        putBoolean("LEFT_NAVI_HIDE", !fragment.rootActivity.isFromSettings())
                        putBoolean("BACK_SETTINGS", fragment.rootActivity.isFromSettings())
                        putInt("COMPLETE_TYPE", 1)
                    }
                    fragment.navigator.navigate(fragment.screenName, "move_user_account_change_complete", data)
                } else {
                    fragment.showCompleteViewContent()
                }
                return
            }

            if (uiState is CardEvent.Failed) {
                fragment.rootActivity.setLoadingVisible(false)
                // The failure message serves both as the code compared with "403" and as the text
                // of the generic dialog.
                val errorCode = uiState.message
                // A 403 gets a dialog that cannot be dismissed by cancelling. Its only button runs
                // popBackStack on the fragment manager, the same call as the back button.
                if ("403" == errorCode) {
                    val spannableTitle = SpannableString(fragment.getString(R.string.dialog_error_title))
                    // Centres the title by spanning the alignment over its full length.
                    spannableTitle.setSpan(
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        0,
                        spannableTitle.length,
                        0
                    )
                    val alertDialog = AlertDialog.Builder(fragment.rootActivity)
                        .setTitle(spannableTitle)
                        .setMessage(fragment.getString(R.string.error_login_authentication))
                        .setPositiveButton(fragment.getString(R.string.dialog_button_ok)) { _, _ ->
                            fragment.rootActivity.supportFragmentManager.popBackStack()
                        }
                        .show()
                    // Set after show, on the dialog that show returned.
                    alertDialog.setCancelable(false)
                } else {
                    // Any other failure opens a plain dialog with an empty title and the failure
                    // message as its text.
                    DialogUtils.showAlertDialog(
                        fragment.rootActivity,
                        "",
                        errorCode,
                        fragment.getString(R.string.dialog_button_ok)
                    )
                }
            }
        }
    }
}
