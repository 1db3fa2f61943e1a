/*
 * Relays quit-or-restart operations from any caller to whoever collects the shared flow.
 * notifyOperation emits each operation from a new IO-dispatched coroutine, and getOperationFlow
 * exposes that same flow read-only.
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
     * With replay 0, collectors that subscribe later never see past operations, and an emit with
     * no active collector is dropped.
     */
    private val _operationFlow = MutableSharedFlow<Operation>(replay = 0, extraBufferCapacity = 1)
    override fun getOperationFlow(): Flow<Operation> = _operationFlow.asSharedFlow()

    override fun notifyOperation(operation: Operation) {
        // Emits on a separate IO scope so the caller never blocks
        CoroutineScope(Dispatchers.IO).launch {
            _operationFlow.emit(operation)
        }
    }

}
