package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase

/**
 * Quit requests made before the UI sets its handler are dropped.
 */
class QuitAppRequestUseCaseImpl : QuitAppRequestUseCase {
    @Volatile
    private var handler: (() -> Unit)? = null

    override fun setQuitRequestHandler(handler: () -> Unit) {
        this.handler = handler
    }

    override fun invoke() {
        handler?.invoke()
    }
}
