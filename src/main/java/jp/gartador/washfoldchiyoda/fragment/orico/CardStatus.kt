/*
 * Lists the three states a partner card screen can be in.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

/** Whether the partner card is being checked, or its member is logged in or out. */
enum class CardStatus {
    Loading,
    Login,
    Logout,
}
