/*
 * Shows a non-cancelable alert with a title, a message and one action button, all texts taken from
 * the CustomDialogData passed in. Callers build it with Factory.create. onCreate stops the
 * fragment before any dialog is built if it has no activity, and onCreateDialog inflates the
 * layout and wires the button. Pressing the button only passes the fragment to the listener's
 * handleDismiss, so closing the dialog is left to that listener.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl

/**
 * Activity and dialog data come in through the constructor. Create the dialog through
 * Factory.create. The system recreates it with neither (after a rotation or a restored process),
 * and it then closes, since its texts and listener are gone.
 */
class CustomAlertDialogFragment(
    private val activity: RootActivityImpl? = null,
    private val customDialogData: CustomDialogData = CustomDialogData(),
) : DialogFragment() {
    companion object Factory {
        /**
         * Only forwards both values to the constructor, so a null activity here ends in the early
         * dismiss in onCreate.
         */
        fun create(
            activity: RootActivityImpl?,
            customDialogData: CustomDialogData,
        ): CustomAlertDialogFragment {
            return CustomAlertDialogFragment(activity = activity, customDialogData = customDialogData)
        }

        /**
         * Hands the fragment, not the clicked view, to the listener; with a null listener the
         * click does nothing.
         */
        private fun onActionClicked(
            fragmentAlertDialog: CustomAlertDialogFragment,
            view: View,
        ) {
            fragmentAlertDialog.customDialogData.listener?.handleDismiss(fragmentAlertDialog)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity == null) {
            // Turning showsDialog off before the dialog is created keeps onCreateDialog from
            // running, so the throw below is not reached.
            showsDialog = false
            // The state-loss variant lets the removal go through even after the host has saved its
            // state.
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it, R.style.CustomAlertDialog)
            val inflater = layoutInflater
            // Inflated with no parent; the AlertDialog supplies the container when the view is set
            // on the builder.
            val view = inflater.inflate(R.layout.custom_alert_dialog, null)
            view.findViewById<TextView>(R.id.title_textView).apply {
                text = customDialogData.title
            }

            view.findViewById<TextView>(R.id.message_textView).apply {
                text = customDialogData.message
            }

            view.findViewById<Button>(R.id.action_button).apply {
                text = customDialogData.buttonTitle
                setOnClickListener {
                    Factory.onActionClicked(
                        fragmentAlertDialog = this@CustomAlertDialogFragment,
                        view = it,
                    )
                }
            }
            builder.setView(view)
            // Back presses and outside taps cannot close it, so the button listener is the only
            // way out.
            isCancelable = false
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
