/*
 * Turns an adapter row into a shop by subtracting the row where the shop rows begin, then indexes
 * the settings' shop list. Both lookups read the list afresh and treat any index outside it as "no
 * shop".
 */
package f7

import jp.gartador.washfoldchiyoda.RootActivityImpl

/** Maps a row of the favorite shop list to its shop: the shop's id, name and checked state. */
object ShopCheckStatus {

    /** The id of the shop at [position] - [start] in the shop list, or -1 outside the list. */
    fun shopIdAt(position: Int, start: Int): Int {
        val shops = RootActivityImpl.shopRepository.shops()
        // For example, position 5 with start 2 gives index 2, the third shop.
        val index = position - start
        // Rows before start, such as headers, and rows past the end give -1.
        if (index < 0 || index >= shops.size) return -1
        return shops[index].id
    }

    /** That shop's name and whether it is in the activity's favorite selection; ("", false) outside the list. */
    fun statusAt(activity: RootActivityImpl, position: Int, start: Int): Pair<String, Boolean> {
        val shops = RootActivityImpl.shopRepository.shops()
        val index = position - start
        if (index < 0 || index >= shops.size) return Pair("", false)
        val shop = shops[index]
        // Checked means the shop's id is in favoriteSelection, the set the activity keeps in
        // memory.
        return Pair(shop.name, activity.favoriteSelection.contains(shop.id))
    }
}
