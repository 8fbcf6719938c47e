/*
 * Holds the texts and callback that CustomAlertDialogFragment displays and calls.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

data class CustomDialogData(
    var title: String? = "",
    var message: String? = "",
    var buttonTitle: String? = "",
    var listener: DialogCallback? = null,
)
