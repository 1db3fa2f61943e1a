package org.nortador.sharedui.avatarmanager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

/**
 * Abstract class that manages and handles Avatar's UI State
 *
 * @param scope Scope in which the state and event collectors run
 * @param initialState That should be set
 */
abstract class BaseAvatarStateManager(
    private val scope: CoroutineScope,
    initialState: AvatarStateData,
) {
    internal val _avatarStateData = MutableStateFlow(initialState)
    val avatarStateData: StateFlow<AvatarStateData> = _avatarStateData

    /**
     * With no replay, events emitted while nothing collects are dropped.
     */
    private val _eventFlow = MutableSharedFlow<BaseAvatarEvent>()

    /**
     * Submits an event whose produced states are applied to [avatarStateData]
     *
     * @param event That returns Flow<[AvatarStateData]> depending on the current state of [AvatarStateData]
     */
    open fun onEvent(event: BaseAvatarEvent) {
        scope.launch {
            _eventFlow.emit(event)
        }
    }

    /**
     * Will be notified when the current Avatar's state should be dismissed
     *
     * @param state that comes as the latest state posted by Avatar
     */
    abstract suspend fun onDismiss(state: AvatarStateData)

    init {
        // handle delays in trigger
        scope.launch {
            avatarStateData.collectLatest {
                // A dismissAfter of -1 means no auto-dismiss. Each new state cancels the pending
                // delay, so the timer restarts with every state.
                if (it.baseAvatarStateData.dismissAfter != -1L) {
                    delay(it.baseAvatarStateData.dismissAfter)
                    onDismiss(it)
                }
            }
        }

        // handle delays in error
        scope.launch {
            avatarStateData.collectLatest {
                if (it.baseAvatarStateData.avatarState != BaseAvatarState.AvatarErrorNotification) {
                    return@collectLatest
                }

                var updatedState = it
                do {
                    val errorList = updatedState.baseAvatarStateData.errorList
                    // Read once per pass. The wait below is measured from it, e.g. autoDismissTimestamp 5000
                    // at time 3000 waits 2000 ms.
                    val currentTime = AvatarTimeProvider.currentTimeInMs
                    // Keeps errors that never expire (-1) and those not yet due.
                    val filteredErrorList = errorList.filter { error ->
                        !(error.autoDismissTimestamp != -1L && error.autoDismissTimestamp <= currentTime)
                    }

                    updatedState =
                        updatedState.copyFor(updatedState.baseAvatarStateData.copy(errorList = filteredErrorList))

                    // some errors are still pending
                    if (filteredErrorList.isNotEmpty()) {
                        // When errors were removed, the new state differs, so the StateFlow emits
                        // it and collectLatest restarts this block with it. If nothing changed,
                        // the equal value is not re-emitted and the loop goes on to wait.
                        _avatarStateData.value = updatedState

                        // without any dismissible error the remaining ones stay until cancelled
                        val prevError = filteredErrorList
                            .filter { e -> e.autoDismissTimestamp != -1L }
                            .sortedBy { it.autoDismissTimestamp }
                            .takeUnless { list ->
                                list.isEmpty()
                            }?.first() ?: awaitCancellation()

                        //handle sequential error handling
                        delay(prevError.autoDismissTimestamp - currentTime)
                    }
                    // all errors have been cleared
                    else {
                        break
                    }

                } while (true)

                // Reached only once every error has been cleared.
                onDismiss(updatedState)
            }
        }

        // handle events that comes from outside
        scope.launch {
            // A newer event cancels the collection of the previous event's states.
            _eventFlow.collectLatest { event ->
                event.produceState(_avatarStateData.value).collect { updatedAvatarData ->
                    _avatarStateData.value = updatedAvatarData
                }
            }
        }
    }
}
