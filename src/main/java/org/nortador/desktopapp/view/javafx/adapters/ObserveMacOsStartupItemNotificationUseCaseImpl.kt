package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase

/**
 * Becomes true once the app has been made a startup item, so that the user is told.
 */
class ObserveMacOsStartupItemNotificationUseCaseImpl : ObserveMacOsStartupItemNotificationUseCase {
    private val shown = MutableStateFlow(false)
    override val isShown: Flow<Boolean> = shown.asStateFlow()

    fun show() {
        shown.value = true
    }
}
