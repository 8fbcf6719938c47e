/*
 * Lets a custom dialog's owner decide what its button does, including closing it.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

import androidx.fragment.app.DialogFragment

/** What the custom dialog's button does; the dialog hands itself in so the callback can close it. */
interface DialogCallback {
    fun handleDismiss(dialog: DialogFragment?)
}
