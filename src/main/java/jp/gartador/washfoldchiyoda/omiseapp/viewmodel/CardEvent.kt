/*
 * Idle, Loading and Completed carry nothing; Success and Unavailable carry an action name and a
 * result of any type, and Failed carries a message.
 */
package jp.gartador.washfoldchiyoda.omiseapp.viewmodel

/**
 * What a view model reports to its screen: a request is under way, done, done with a result,
 * unavailable, or failed with a message.
 */
sealed class CardEvent {
    object Idle : CardEvent()

    object Loading : CardEvent()

    object Completed : CardEvent()

    data class Success<T>(val action: String, val result: T) : CardEvent()

    data class Unavailable<T>(val action: String, val title: String, val result: T) : CardEvent()

    data class Failed(val message: String) : CardEvent()
}
