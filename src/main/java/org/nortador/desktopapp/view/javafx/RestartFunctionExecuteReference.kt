package org.nortador.desktopapp.view.javafx

import org.nortador.desktopapp.service.RestartFunction

// Adapts RestartFunction.execute, which never returns, to a Unit-returning callback.
internal class RestartFunctionExecuteReference(
    private val receiver: RestartFunction
) : () -> Unit {

    /**
     * Exceptions thrown by execute propagate unchanged to whoever invokes this callback.
     */
    override fun invoke() {
        receiver.execute()
    }
}
