/*
 * Lists the five designs a partner card can be shown in.
 */
package jp.gartador.washfoldchiyoda.fragment.orico

/** The partner card's design, from the service's card template. */
enum class CardDesign {
    Default,
    Silver,
    Orange,
    Green,
    Original,
}
