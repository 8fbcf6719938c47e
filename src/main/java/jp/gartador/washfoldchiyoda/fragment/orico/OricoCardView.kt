/*
 * Builds, in code, a vertical stack of five text views anchored to the bottom: card number label,
 * card number, membership number label, membership number and card name. Each view gets 40dp side
 * margins, and its text colour comes from one of the two constructor strings. Callers fill the
 * texts through the setters. After a layout pass that changes this view's bounds, onLayout reads
 * how many lines the membership number and the name wrapped to. It then sets each to one or two
 * lines and moves the membership label's top margin to the matching dimension resource.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import jp.gartador.washfoldchiyoda.R
import util.Dimens

class OricoCardView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    cardTextLabelColor: String = "#7FFFFFFF",
    cardTextColor: String = "#FFFFFF",
) : LinearLayout(context, attrs, defStyleAttr) {
    private val paint = Paint().apply {
        color = Color.RED
        strokeWidth = 1f
    }
    private val screenWidth = Dimens.getScreenWidth(context)

    /**
     * Unlike the other text views, this one and the membership label are styled inside init rather
     * than in their initializers.
     */
    private val cardNumberLabel = TextView(context)

    private val cardNumber = TextView(context).apply {
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )
        params.setMargins(Dimens.dpToPx(context, 40f), Dimens.dpToPx(context, 2f), Dimens.dpToPx(context, 40f), 0)
        layoutParams = params
        setTextColor(Color.parseColor(cardTextColor))
        // getDimension returns pixels, which is why the unit is COMPLEX_UNIT_PX rather than sp.
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.orico_card_number_text_size),
        )
        gravity = Gravity.CENTER_HORIZONTAL
        includeFontPadding = false
    }

    private val shopMembershipNumberLabel = TextView(context)

    private val shopMembershipNumber = TextView(context).apply {
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )
        params.setMargins(
            Dimens.dpToPx(context, 40f),
            Dimens.dpToPx(context, 5f),
            Dimens.dpToPx(context, 40f),
            0,
        )
        layoutParams = params
        setTextColor(Color.parseColor(cardTextColor))
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.orico_shop_membership_number_text_size),
        )
        includeFontPadding = false
        // Starts at one line; adjustLayoutForLines may switch it to two and back.
        setLines(1)
    }

    private val cardName = TextView(context).apply {
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )
        // The top margin comes from a dimension resource, while the 30dp bottom margin sets the
        // gap below the whole stack.
        params.setMargins(
            Dimens.dpToPx(context, 40f),
            resources.getDimension(R.dimen.orico_card_name_top_margin).toInt(),
            Dimens.dpToPx(context, 40f),
            Dimens.dpToPx(context, 30f),
        )
        layoutParams = params
        setTextColor(Color.parseColor(cardTextColor))
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.orico_card_name_text_size),
        )
        includeFontPadding = false
        setLines(1)
    }

    init {
        orientation = VERTICAL
        // Bottom gravity pins the stack to the lower edge, so extra height shows up as space above
        // the first label.
        setVerticalGravity(Gravity.BOTTOM)

        cardNumberLabel.apply {
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            )
            params.setMargins(
                Dimens.dpToPx(context, 40f),
                0,
                Dimens.dpToPx(context, 40f),
                0,
            )
            layoutParams = params
            setTextColor(Color.parseColor(cardTextLabelColor))
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.orico_card_number_label_text_size),
            )
            setTypeface(null, Typeface.BOLD)
            includeFontPadding = false
        }

        // The order of the addView calls fixes the top-to-bottom order of the rows.
        this.addView(cardNumberLabel)
        this.addView(cardNumber)

        shopMembershipNumberLabel.apply {
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            )
            params.setMargins(
                Dimens.dpToPx(context, 40f),
                resources.getDimension(R.dimen.orico_shop_membership_number_label_top_margin)
                    .toInt(),
                Dimens.dpToPx(context, 40f),
                0,
            )
            layoutParams = params
            setTextColor(Color.parseColor(cardTextLabelColor))
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.orico_shop_membership_number_label_text_size),
            )
            setTypeface(null, Typeface.BOLD)
            includeFontPadding = false
        }

        this.addView(shopMembershipNumberLabel)
        this.addView(shopMembershipNumber)
        this.addView(cardName)
    }

    /**
     * Chooses the label's top margin from the four line-count combinations: both two-line gives
     * margin_2_2, only the membership number gives 2_1, only the name gives 1_2, and neither keeps
     * the same label margin that init uses.
     */
    private fun adjustLayoutForLines(
        twoLinesMembershipNumber: Boolean,
        twoLinesCardName: Boolean,
    ) {
        var topMargin =
            resources.getDimension(R.dimen.orico_shop_membership_number_label_top_margin)
        if (twoLinesMembershipNumber && twoLinesCardName) {
            topMargin = resources.getDimension(R.dimen.orico_two_lines_top_margin_2_2)
            shopMembershipNumber.setLines(2)
            cardName.setLines(2)
        } else if (twoLinesMembershipNumber) {
            topMargin = resources.getDimension(R.dimen.orico_two_lines_top_margin_2_1)
            shopMembershipNumber.setLines(2)
        } else if (twoLinesCardName) {
            topMargin = resources.getDimension(R.dimen.orico_two_lines_top_margin_1_2)
            cardName.setLines(2)
        }

        // Assigning layoutParams again, instead of only editing the object, makes the view request
        // a new layout so the margin takes effect.
        shopMembershipNumberLabel.layoutParams =
            (shopMembershipNumberLabel.layoutParams as LayoutParams).apply {
                setMargins(leftMargin, topMargin.toInt(), rightMargin, bottomMargin)
            }

        // These resets return a row to one line when later text no longer wraps, undoing an
        // earlier setLines(2).
        if (!twoLinesMembershipNumber) shopMembershipNumber.setLines(1)
        if (!twoLinesCardName) cardName.setLines(1)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // The children are laid out first, so the line counts below reflect the current width.
        super.onLayout(changed, left, top, right, bottom)

        // Line counts are only checked again when this view's bounds changed; new text that leaves
        // the bounds unchanged is not checked.
        if (changed) {
            adjustLayoutForLines(
                twoLinesMembershipNumber = shopMembershipNumber.lineCount >= 2,
                twoLinesCardName = cardName.lineCount >= 2,
            )
        }
    }

    fun setCardNumberLabel(title: String) {
        cardNumberLabel.text = title
    }

    fun setCardNumber(content: String) {
        cardNumber.text = content
    }

    fun setCardNumberTextSize(size: Float) {
        // This setter takes sp, unlike the pixel sizes applied at construction.
        cardNumber.textSize = size
    }

    fun setShopMembershipNumberLabel(content: String) {
        shopMembershipNumberLabel.text = content
    }

    fun setShopMembershipNumber(content: String) {
        shopMembershipNumber.text = content
    }

    fun setCardName(content: String) {
        cardName.text = content
    }
}
