/*
 * Holds a service's id, name, subdomain, card template, custom style and logo, each with a default
 * value.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

data class OricoServiceDetailData(
    var id: Int = 0,
    var name: String? = "",
    var subdomain: String? = "",
    var cardTemplate: String? = "",
    var cardCustomStyle: String? = "",
    var logo: String? = "",
)
