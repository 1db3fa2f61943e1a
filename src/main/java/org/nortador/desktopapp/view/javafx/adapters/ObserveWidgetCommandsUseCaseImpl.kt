package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

/**
 * Commands for the widget from outside the window (other instances, the tray); pushing never waits.
 */
class ObserveWidgetCommandsUseCaseImpl : ObserveWidgetCommandsUseCase {
    private val commands = MutableSharedFlow<WidgetCommand>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val commandFlow: Flow<WidgetCommand> = commands.asSharedFlow()

    override fun pushCommand(command: WidgetCommand) {
        commands.tryEmit(command)
    }
}
