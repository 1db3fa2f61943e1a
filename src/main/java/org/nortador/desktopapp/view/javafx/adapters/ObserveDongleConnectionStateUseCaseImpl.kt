package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.StateFlow
import org.nortador.desktopapp.state.DongleState
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

class ObserveDongleConnectionStateUseCaseImpl(
    private val dongleState: DongleState,
) : ObserveDongleConnectionStateUseCase {
    override val isDongleConnected: StateFlow<Boolean>
        get() = dongleState.isConnected
}
