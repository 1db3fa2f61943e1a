/*
 * Relays quit or restart operations from callers to whoever collects operationFlow.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.nortador.sharedui.viewmodels.usecases.Operation
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

class QuitOrRestartBroadcastUseCaseImpl : QuitOrRestartBroadcastUseCase {
    /**
     * No replay, so a late collector never sees earlier operations; emits with no collector are
     * dropped.
     */
    private val _operationFlow = MutableSharedFlow<Operation>(0, 1)
    override val operationFlow: Flow<Operation>
        get() = _operationFlow.asSharedFlow()

    override fun notifyOperation(operation: Operation) {
        // A new coroutine per call keeps notifyOperation from suspending or blocking the caller.
        CoroutineScope(Dispatchers.IO).launch {
            _operationFlow.emit(operation)
        }
    }
}
