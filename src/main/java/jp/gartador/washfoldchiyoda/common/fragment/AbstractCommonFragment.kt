/*
 * Gives every screen a name to send with its events and typed access to the activity's navigate.
 */
package jp.gartador.washfoldchiyoda.common.fragment

import androidx.fragment.app.Fragment

/** Base of the app's screens: the screen's name and the activity that handles its events. */
abstract class AbstractCommonFragment : Fragment() {
    /**
     * Defaults to the runtime class's simple name; screens can replace it.
     */
    var screenName: String = javaClass.simpleName

    /**
     * requireActivity throws when the fragment is not attached, and the cast fails if the activity
     * does not implement ScreenNavigator.
     */
    val navigator: ScreenNavigator
        get() = requireActivity() as ScreenNavigator
}
