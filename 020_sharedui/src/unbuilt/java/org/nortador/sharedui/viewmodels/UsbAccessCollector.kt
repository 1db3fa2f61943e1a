/*
 * Records each USB-access value in the view model's shared error state. It then sends an avatar
 * event with a fixed message and the same flag.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class UsbAccessCollector(
    private val viewModel: StatusViewModelImpl
) : FlowCollector<Boolean> {
    override suspend fun emit(isUsbAccessAvailable: Boolean) {
        viewModel._errorState.update {
            it.copy(
                isUsbAccessAvailable = isUsbAccessAvailable
            )
        }
        val errorText =
            "Nortador is unable to detect if a USB receiver is connected. Please restart the app or contact your IT admin for further assistance."
        // Unlike the accessibility and browser events, this one has no action, so the receiver
        // gets only the message and the flag.
        val usbAccess = SoloAvatarEvent.UsbAccessAvailabilityHasChanged(
            errorMessage = errorText,
            isEnabled = isUsbAccessAvailable,
        )
        viewModel.emitAvatarEvent(usbAccess)
    }
}
