package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.SharedFlow

/**
 * Use case to observe and notify about HID interface errors.
 *
 * HID stands for Human Interface Device.
 */
interface NotifyHidInterfaceErrorUseCase {
    /**
     * Emits when the HID interface encounters an error.
     */
    val hidInterfaceError: SharedFlow<Unit>

    /**
     * Notifies that the HID interface has encountered an error.
     */
    suspend operator fun invoke()
}
