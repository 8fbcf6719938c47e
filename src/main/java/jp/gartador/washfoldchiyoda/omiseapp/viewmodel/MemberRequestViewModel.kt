/*
 * Gives the member-API view models one shared pattern: each request is a suspend block, launched
 * in viewModelScope, that returns the CardEvent to publish. Subclasses therefore set their own
 * state inside the block before it returns. Starting a request cancels the one before it, and
 * cancelling resets the event to Idle.
 */
package jp.gartador.washfoldchiyoda.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.gartador.washfoldchiyoda.RootActivityImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import util.PreferenceStore

/**
 * The request plumbing of the member-API view models: one request runs at a time, and [event]
 * holds the latest CardEvent (a StateFlow, so a collector that starts late still sees the last result).
 */
abstract class MemberRequestViewModel(protected val rootActivity: RootActivityImpl) : ViewModel() {

    protected val event = MutableStateFlow<CardEvent>(CardEvent.Idle)

    private var job: Job? = null

    /** Cancels the running request and reports Loading, then the event [request] returns. */
    protected fun launchRequest(request: suspend () -> CardEvent) {
        job?.cancel()
        job = viewModelScope.launch {
            event.value = CardEvent.Loading
            // A cancellation that interrupts request() skips this assignment, so the event stays
            // at Loading, or at whatever the newer request or cancelRequest set.
            event.value = request()
        }
    }

    /**
     * Cancels the running request; its result is then never reported. The event goes back to Idle,
     * so a collector that starts later (the screen's next view) does not handle the last one again.
     */
    protected fun cancelRequest() {
        job?.cancel()
        job = null
        event.value = CardEvent.Idle
    }

    /** The member's access token for [appId]. */
    protected fun authToken(appId: String) = PreferenceStore.getInstance(rootActivity).getAuthToken(appId)
}
