/*
 * Builds LinearLayout parameters whose width and height are pixels or the layout constants, and
 * whose margins are given in dp and converted to pixels.
 */
package jp.gartador.washfoldchiyoda.fragment.ui.components

import android.widget.LinearLayout
import util.Dimens

/** Layout parameters of the views that the forms add in code. */
object ComponentLayouts {
    /** Margins are in dp. */
    fun createLinearParams(width: Int, height: Int, left: Float, top: Float, right: Float, bottom: Float): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(width, height).apply {
            setMargins(Dimens.dpToPx(left), Dimens.dpToPx(top), Dimens.dpToPx(right), Dimens.dpToPx(bottom))
        }
}
