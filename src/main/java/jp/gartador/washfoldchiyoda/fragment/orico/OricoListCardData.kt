/*
 * Holds one listed card's fields as nullable strings, each defaulting to empty, isDefault
 * included.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

data class OricoListCardData(
    var id: String? = "",
    var gmoCardNo: String? = "",
    var gmoCardSeq: String? = "",
    var gmoCardName: String? = "",
    var memberId: String? = "",
    var isDefault: String? = "",
)
