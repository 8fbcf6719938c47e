/*
 * Screens call navigate with their name, an action string and optional data, and the activity
 * decides what the action does.
 */
package jp.gartador.washfoldchiyoda.common.fragment

import android.os.Bundle

/** The activity's handler of the screen events that the screens send. */
interface ScreenNavigator {
    fun navigate(screen: String, action: String, data: Bundle?)
}
