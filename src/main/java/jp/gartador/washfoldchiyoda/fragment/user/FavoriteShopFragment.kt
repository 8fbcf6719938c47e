/*
 * Shows a registration step where the user ticks favourite shops in a list and then moves on to
 * the next screen. Each resume parses the comma-separated shop ids saved in PreferenceStore under
 * rootActivity.shopIdsKey into selectedShopIds and rootActivity.favoriteSelection, then
 * refreshRows recomputes the row indices that ShopListAdapter reads for its count, cell types and
 * binding. Taps on check rows add or remove ids in favoriteSelection, and the next button writes
 * that selection back to the store. loadSelectedShops must run before refreshRows, and bindViews
 * must run before either, because it creates the adapter.
 */
package jp.gartador.washfoldchiyoda.fragment.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import f7.ShopCheckStatus
import jp.gartador.washfoldchiyoda.R
import jp.gartador.washfoldchiyoda.RootActivityImpl
import jp.gartador.washfoldchiyoda.common.fragment.AbstractCommonFragment
import jp.gartador.washfoldchiyoda.fragment.ui.components.ButtonStyler
import jp.gartador.washfoldchiyoda.fragment.ui.components.ComponentLayouts
import jp.gartador.washfoldchiyoda.fragment.ui.components.ShopListView
import util.setOnClickAction
import util.PreferenceStore
import x6.CellType
import x6.PlainCell
import x6.TextArrowCell
import x6.TextCheckCell
import x6.TextValueCell

class FavoriteShopFragment : AbstractCommonFragment() {

    private lateinit var rootActivity: RootActivityImpl
    private lateinit var favoriteContainer: ConstraintLayout
    private lateinit var contentsView: LinearLayout
    private lateinit var listView: ShopListView
    private lateinit var listAdapter: ShopListAdapter
    private lateinit var nextButton: Button
    private lateinit var skipButton: Button

    /**
     * Stays null until the first loadSelectedShops call on this instance, and onCreateView uses
     * that null to tell a fresh instance from one coming back to the screen.
     */
    private var selectedShopIds: MutableList<Int>? = null
    private var arrowRowIndex = 0
    /**
     * The check rows form the half-open range [favoriteStartIndex, favoriteEndIndex); refreshRows
     * sets both to -1 when there are no check rows.
     */
    private var favoriteStartIndex = 0
    private var favoriteEndIndex = 0
    private var itemCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        rootActivity = activity as RootActivityImpl
        // For an instance whose ids were never loaded, the stored id string is reset to empty, so
        // earlier ticks are not restored. An instance returning from a later screen keeps its
        // non-null list and skips the reset.
        if (selectedShopIds == null) {
            PreferenceStore.getInstance(rootActivity).saveString(rootActivity.shopIdsKey, "")
        }

        val view = inflater.inflate(R.layout.fragment_user_register_favorite_shop, container, false)
        bindViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        rootActivity.refreshHeader()

        rootActivity.headerBar.let { header ->
            header.setLeftButtonType(1)
            header.setLeftSubButtonType(1)
            header.setRightButtonType(View.INVISIBLE)
            header.setRightSubButtonType(View.INVISIBLE)
            rootActivity.setHeaderVisible(true)
        }

        rootActivity.setFooterVisible(false)

        // The ids must be loaded before the rows are rebuilt, because the bound cells read the
        // selection.
        loadSelectedShops()

        refreshRows()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun bindViews(view: View) {
        favoriteContainer = view.findViewById(R.id.register_favorite_shop_constraintLayout)
        listAdapter = ShopListAdapter(rootActivity)
        contentsView = view.findViewById(R.id.contents_linearLayout)

        // ShopListView
        listView = ShopListView(rootActivity)
        listView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        listView.isVerticalScrollBarEnabled = false
        contentsView.addView(listView, ComponentLayouts.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 0f, 0f, 0f))
        listView.adapter = listAdapter
        listView.setOnItemClickListener(object : ShopListView.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Taps on missing or disabled rows are ignored.
                if (view == null || view.isEnabled == false) return

                // Goes to the category screen with the memberToShop flag set; as refreshRows sets
                // arrowRowIndex to -1, this branch needs the index to be moved to a real row.
                if (position == arrowRowIndex) {
                    val data: Bundle? = Bundle().apply {
                        putBoolean("memberToShop", true)
                    }
                    this@FavoriteShopFragment.navigator.navigate(this@FavoriteShopFragment.screenName, "move_category", data)

                } else {
                    if (view is TextCheckCell) {
                        view.let {
                            val checked = it.isChecked
                            val shopId = ShopCheckStatus.shopIdAt(position, favoriteStartIndex)
                            // The tick state read here is from before the tap: an unticked row
                            // adds its shop id, a ticked row removes it, and an id of -1 changes
                            // nothing.
                            if (!checked) {
                                if (shopId != -1) {
                                    rootActivity.favoriteSelection.add(shopId)
                                }
                            } else {
                                if (shopId != -1) {
                                    rootActivity.favoriteSelection.remove(shopId)
                                }
                            }
                            // The tick is flipped even when the id was -1, so a cell can look
                            // ticked without its id being in favoriteSelection.
                            it.isChecked = !checked
                        }
                    }
                }
            }
        })

        // Button
        nextButton = view.findViewById(R.id.next_button)
        ButtonStyler.applyStyle(rootActivity, nextButton)
        nextButton.setOnClickAction(this.activity) {
            // The ticked shops are stored as loadSelectedShops reads them, so they come back on return.
            PreferenceStore.getInstance(rootActivity).saveString(rootActivity.shopIdsKey, rootActivity.favoriteSelection.joinToString(","))
            if (RootActivityImpl.userState.isGuideShown()) {
                navigator.navigate(screenName, "move_introduction_guide", null)
            } else {
                navigator.navigate(screenName, "move_user_register_confirm", null)
            }
        }

        skipButton = view.findViewById(R.id.skip_button)
        skipButton.setOnClickAction(this.activity) {
            // Empties the selection without writing the store, so the last string saved by the
            // next button, or the reset in onCreateView, is what loadSelectedShops reads on
            // return.
            rootActivity.favoriteSelection.clear()

            if (RootActivityImpl.userState.isGuideShown()) {
                navigator.navigate(screenName, "move_introduction_guide", null)
            } else {
                navigator.navigate(screenName, "move_user_register_confirm", null)
            }
        }
    }

    private fun loadSelectedShops() {
        // On the first call favoriteSelection is not cleared, so ids already in it are kept
        // alongside the stored ones; later calls clear both lists so that the stored ids are not
        // added twice.
        if (selectedShopIds == null) {
            selectedShopIds = mutableListOf<Int>()
        } else {
            selectedShopIds!!.clear()
            rootActivity.favoriteSelection.clear()
        }

        val store = PreferenceStore.getInstance(rootActivity)
        val idsString = store.loadString(rootActivity.shopIdsKey)
        // A null, empty or blank string leaves both lists empty.
        if (!idsString.isNullOrEmpty() && !idsString.isBlank()) {
            val ids = idsString.split(",")
            for (value in ids) {
                // isDigitsOnly returns true for an empty string, so the isNotEmpty check is what
                // drops the empty pieces. For example, "3,,12,a" yields 3 and 12, while a digit
                // run too long for Int makes toInt throw.
                if (value.isNotEmpty() && TextUtils.isDigitsOnly(value)) {
                    selectedShopIds!!.add(value.toInt())
                    rootActivity.favoriteSelection.add(value.toInt())
                }
            }
        }
    }

    private fun refreshRows() {
        itemCount = 0

        val loggedIn: Boolean = RootActivityImpl.userState.isLoggedIn()
        val hasLoggedInFavorites: Boolean = RootActivityImpl.userState.hasFavorites()
        if (loggedIn || hasLoggedInFavorites) {
            // The number of check rows equals the category count. For example, 5 categories with
            // no rows counted before them give favoriteStartIndex 0, itemCount 5 and
            // favoriteEndIndex 5, so rows 0 to 4 are check rows.
            val count = RootActivityImpl.categoryRepository.categories().count()
            if (count > 0) {
                arrowRowIndex = -1

                // Check rows start right after the rows already counted
                favoriteStartIndex = itemCount
                itemCount = favoriteStartIndex + count
                favoriteEndIndex = itemCount

            } else {
                // With no categories, or a user who is neither logged in nor has favourites,
                // itemCount stays 0 and the list shows nothing.
                arrowRowIndex = -1
                favoriteStartIndex = -1
                favoriteEndIndex = -1

            }

        } else {
            arrowRowIndex = -1
            favoriteStartIndex = -1
            favoriteEndIndex = -1
        }

        // The adapter reads the fields set above, so it has to be told to rebind after every
        // recompute.
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Maps a row to the name of the shop whose id sits at the same offset in selectedShopIds. It
     * does a linear search of the shop list and returns "" when the offset runs past the list or
     * no shop has that id.
     */
    private fun shopNameAt(position: Int) : String {
        val favIndex = position - favoriteStartIndex
        val shops = RootActivityImpl.shopRepository.shops()
        if (favIndex > selectedShopIds!!.size-1) return ""

        for (index in 0..shops.size - 1) {
            if (shops[index].id == selectedShopIds!![favIndex]) {
                return RootActivityImpl.shopRepository.shops()[index].name
            }
        }
        return ""
    }

    // RecycleView
    inner class ShopListAdapter(private val context: Context) : ShopListView.ListAdapterBase() {

        override fun getItemCount() = this@FavoriteShopFragment.itemCount

        override fun getItemViewType(position: Int): Int {
            // A row in the check range becomes a check cell while the user is logged in or has
            // favourites, and a value cell otherwise. Any row outside the range that is not the
            // arrow row becomes a plain cell.
            return if(favoriteStartIndex <= position && position < favoriteEndIndex) {
                if (RootActivityImpl.userState.isLoggedIn() || RootActivityImpl.userState.hasFavorites()) CellType.TEXT_CHECK_CELL.viewType
                else CellType.TEXT_VALUE_CELL.viewType
            } else if (position == arrowRowIndex) {
                CellType.TEXT_ARROW_CELL.viewType
            } else {
                CellType.NONE_CELL.viewType
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val innerView: View =
                when (viewType) {
                    CellType.TEXT_CHECK_CELL.viewType -> TextCheckCell(context)
                    CellType.TEXT_ARROW_CELL.viewType -> TextArrowCell(context)
                    CellType.TEXT_VALUE_CELL.viewType -> TextValueCell(context)
                    else -> PlainCell(context)
                }

            // Every cell gets a white background, whatever its type.
            innerView.setBackgroundColor(Color.parseColor("#ffffff"))
            return ShopListView.ListViewHolder(innerView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder.getItemViewType()) {
                CellType.TEXT_VALUE_CELL.viewType -> {
                    val valueCell = holder.itemView as TextValueCell
                    // Value cells get a name and grey text only when the user is logged in;
                    // otherwise the cell is left as it was created.
                    if (RootActivityImpl.userState.isLoggedIn() && (favoriteStartIndex <= position && position < favoriteEndIndex)) {
                        valueCell.bind(shopNameAt(position), "", position != favoriteEndIndex)
                        valueCell.setTextColor("#bbbbbb")
                    }
                }

                CellType.TEXT_CHECK_CELL.viewType -> {
                    val checkCell = holder.itemView as TextCheckCell
                    if (favoriteStartIndex <= position && position < favoriteEndIndex) {
                        val status = ShopCheckStatus.statusAt(rootActivity, position, favoriteStartIndex)
                        // statusAt gives a label and a tick state, and an empty label leaves the
                        // cell unbound.
                        if (status.first.length > 0) {
                            checkCell.bind(status.first, status.second, true)
                            checkCell.setDividerColor("#DDDDDD")
                        }
                    }
                }

                CellType.TEXT_ARROW_CELL.viewType -> {
                    val arrowCell = holder.itemView as TextArrowCell
                    if (position == arrowRowIndex) {
                        arrowCell.bind(this@FavoriteShopFragment.getString(R.string.setting_user_register_shop_text), true)
                    }
                }
            }
        }

        /**
         * The arrow row can always be selected. A check row can be selected only when the user has
         * favourites, so a logged-in user without favourites sees check rows that cannot be
         * selected.
         */
        override fun isSelectable(holder: RecyclerView.ViewHolder?): Boolean {
            if (holder != null) {
                if (holder.bindingAdapterPosition == arrowRowIndex) {
                    return true
                } else {
                    if (RootActivityImpl.userState.hasFavorites() && (favoriteStartIndex <= holder.bindingAdapterPosition && holder.bindingAdapterPosition < favoriteEndIndex)) {
                        return true
                    } else {
                        return false
                    }
                }
            }
            return false
        }
    }
}
