/*
 * Shows one of three account completion messages, chosen by the COMPLETE_TYPE argument. Each
 * message is inflated into the same content layout, with a button that navigates to the login
 * screen. onCreateView reads the arguments, and bindViews picks the message. onResume sets the
 * header buttons from LEFT_NAVI_HIDE and BACK_SETTINGS and hides the footer. While the view
 * exists, back presses go to a callback that does nothing, and onDestroy clears the activity's
 * backKeyDisabled flag again.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.common.fragment.AbstractCommonFragment
import jp.gartador.washfoldchiyoda.fragment.ui.components.ButtonStyler
import util.setOnClickAction

/**
 * ユーザーアカウントに関しての完了メッセージ画面
 */
class UserAccountCompleteFragment: AbstractCommonFragment() {
    /**
     * These three values are the ones COMPLETE_TYPE can select.
     */
    companion object {
        private const val AUTH_TYPE:     Int = 0  // 認証完了
        private const val PW_CHANGE_TYPE: Int = 1  // パスワードを変更しました
        private const val PW_RESET_TYPE:  Int = 2  // パスワードリセット完了
    }
    // ---------------------------------------------------------owrner
    private var    completeType : Int = AUTH_TYPE       // 0:認証完了/1:パスワード変更完了/2:パスワードリセット完了
    // ------------------------------------------------------------
    private var leftNaviHide: Boolean = false
    private lateinit var rootActivity: RootActivityImpl
    // ------------------------------------------------------------
    // --------------------------------------------------------- view
    private var contentsLayout : LinearLayout? = null
    /**
     * Holds the button of the message that was shown last.
     */
    private var doActionButton: Button? = null
    /**
     * Assigned in bindViews before any show method reads it; touching it earlier throws.
     */
    private lateinit var headerTitleTextView: TextView
    private var backSettings: Boolean = false

    private fun showAuthenticationComplete() {
        // Returns without showing anything when the root layout has no contents_linearLayout.
        if (contentsLayout == null) return

        contentsLayout!!.removeAllViews()
        headerTitleTextView.text = getString(R.string.authentication_title_text)
        // With a non-null root, inflate attaches the layout and returns contentsLayout, so the
        // findViewById below searches inside it.
        val authenticationCompleteView = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, contentsLayout)

        // This message keeps the layout's own texts; only the other two messages replace them.
        doActionButton = authenticationCompleteView.findViewById<Button>(R.id.do_action_button)
        ButtonStyler.applyStyle(rootActivity, doActionButton!!)
        doActionButton?.setOnClickAction(activity) {
            navigator.navigate(screenName, "move_user_account_login", null)
        }
    }
    private fun showPasswordChangeComplete() {
        if (contentsLayout == null) return

        contentsLayout!!.removeAllViews()
        // Uses the same title string as the password reset message.
        headerTitleTextView.text = getString(R.string.password_reset_title_text)
        val pwResetCompleteView = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, contentsLayout)

        pwResetCompleteView.findViewById<TextView>(R.id.complete_explain_textView).apply {
            text = getString(R.string.register_complete_title)
        }
        pwResetCompleteView.findViewById<TextView>(R.id.complete_info_textView).apply {
            text = getString(R.string.password_change_complete_text)
        }
        doActionButton = pwResetCompleteView.findViewById<Button>(R.id.do_action_button)

        ButtonStyler.applyStyle(rootActivity, doActionButton!!)
        doActionButton?.setOnClickAction(activity) {
            navigator.navigate(screenName, "move_user_account_login", null)
        }
    }
    private fun showPasswordResetComplete() {
        if (contentsLayout == null) return

        contentsLayout!!.removeAllViews()
        headerTitleTextView.text = getString(R.string.password_reset_title_text)
        val pwResetCompleteView = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, contentsLayout)

        pwResetCompleteView.findViewById<TextView>(R.id.complete_explain_textView).apply {
            text = getString(R.string.password_reset_complete_title_text)
        }
        pwResetCompleteView.findViewById<TextView>(R.id.complete_info_textView).apply {
            text = getString(R.string.password_reset_check_email_text)
        }
        doActionButton = pwResetCompleteView.findViewById<Button>(R.id.do_action_button)

        ButtonStyler.applyStyle(rootActivity, doActionButton!!)
        doActionButton?.setOnClickAction(activity) {
            navigator.navigate(screenName, "move_user_account_login", null)
        }
    }
    private fun bindViews(view:  View) {
        contentsLayout         = view.findViewById<LinearLayout>(R.id.contents_linearLayout)
        headerTitleTextView    = view.findViewById<TextView>(R.id.header_textView)

        // Any other COMPLETE_TYPE value shows none of the messages.
        when (completeType) {
            AUTH_TYPE       -> showAuthenticationComplete()
            PW_CHANGE_TYPE  -> showPasswordChangeComplete()
            PW_RESET_TYPE   -> showPasswordResetComplete()
            else -> {}
        }
    }
    // ------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater:  LayoutInflater, container:  ViewGroup?, savedInstanceState:  Bundle?): View {
        // The cast throws if the host activity is not a RootActivityImpl.
        rootActivity = activity as RootActivityImpl
        rootActivity.backKeyDisabled = true
        // BackKey Disable 方法
        val onBackPressedDispatcher: OnBackPressedDispatcher = rootActivity.onBackPressedDispatcher
        // The flag was just set to true, so the callback starts enabled. Because it is tied to
        // viewLifecycleOwner, it is removed together with the view.
        onBackPressedDispatcher.addCallback(viewLifecycleOwner, BackCallback(rootActivity.backKeyDisabled))

        // Each value falls back to its default when there are no arguments or the key is absent.
        // For example, with no COMPLETE_TYPE the screen shows the authentication message.
        leftNaviHide = arguments?.takeIf { it.containsKey("LEFT_NAVI_HIDE") }?.getBoolean("LEFT_NAVI_HIDE", false) ?: false
        completeType = arguments?.takeIf { it.containsKey("COMPLETE_TYPE") }?.getInt("COMPLETE_TYPE", AUTH_TYPE) ?: AUTH_TYPE
        backSettings = arguments?.takeIf { it.containsKey("BACK_SETTINGS") }?.getBoolean("BACK_SETTINGS", false) ?: false

        val rootView = inflater.inflate(R.layout.fragment_user_account_change_complete, container, false)
        bindViews(rootView)

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the flag set in onCreateView so that other screens get the back key again.
        rootActivity.backKeyDisabled = false  // Back Key Enable
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // The header is refreshed first, and the button settings below then override it.
        rootActivity.refreshHeader()

        // When the left navigation is hidden, both left buttons get type 3 and leftNaviMode
        // becomes 0. Otherwise the left sub button is type 1, or type 10 when BACK_SETTINGS is
        // true.
        if (leftNaviHide) {
            rootActivity.leftNaviMode = 0
            rootActivity.headerBar.setLeftButtonType(3)
            rootActivity.headerBar.setLeftSubButtonType(3)
        } else {
            rootActivity.headerBar.setLeftButtonType(1)
            if (!backSettings) {
                rootActivity.headerBar.setLeftSubButtonType(1)
            } else {
                rootActivity.headerBar.setLeftSubButtonType(10)
            }
        }
        // Both right-side buttons are given View.INVISIBLE as their type.
        rootActivity.headerBar.setRightSubButtonType(View.INVISIBLE)
        rootActivity.headerBar.setRightButtonType(View.INVISIBLE)
        rootActivity.setHeaderVisible(true)

        rootActivity.setFooterVisible(false)
    }

    class BackCallback(enabled: Boolean) : OnBackPressedCallback(enabled) {
        /**
         * The empty body means that while this callback is enabled, a back press is consumed and
         * nothing happens.
         */
        override fun handleOnBackPressed() {
        }
    }
 }
