package org.nortador.desktopapp.service.impl

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.sharedui.viewmodels.usecases.Operation
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

/**
 * A restart function which emits a [QuitOrRestartBroadcastUseCase] event before delegating to the
 * implementation.
 *
 * @property wrapped the wrapped restart function which does the actual work
 * @property quitOrRestartBroadcastUseCase the broadcast mechanism for broadcasting the event
 */
class RestartFunctionNotificationDecorator(
    private val wrapped: RestartFunction,
    private val quitOrRestartBroadcastUseCase: QuitOrRestartBroadcastUseCase
): RestartFunction {
    /**
     * Execute the restart function.
     */
    override fun execute() {
        // runBlocking keeps execute synchronous.
        runBlocking {
            quitOrRestartBroadcastUseCase.notifyOperation(Operation.Restart)
            // Short fixed pause after the broadcast, so the event can reach listeners before the
            // wrapped restart runs.
            delay(100L)
            wrapped.execute()
        }
    }
}
