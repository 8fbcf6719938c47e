/*
 * Holds one card's design, status and display texts; status starts as Loading.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

data class OricoCardData(
    var cardType: CardDesign = CardDesign.Default,
    var loginState: CardStatus = CardStatus.Loading,
    var cardNumber: String? = "",
    var shopMembershipNumber: String? = "",
    var cardName: String? = "",
)
