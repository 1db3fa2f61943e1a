/*
 * Keeps a state flow of the remote's status by rerunning a USB check whenever the dongle
 * connection state emits true. A coroutine started at construction collects that state, skips
 * false values, stores the result from the USB provider and logs working or failing outcomes.
 * Readers see NotFound until the first check finishes.
 */
package org.nortador.desktopapp.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

class WindowsRCUConnectionCheckServiceImpl(
    private val usbProvider: USBProvider,
    private val observeDongleConnectionStateUseCase:ObserveDongleConnectionStateUseCase,
    scope: CoroutineScope,
) : RCUConnectionCheckService{

    private val logger = KotlinLogging.logger{}

    private val _findMyRemoteAvailableStatus: MutableStateFlow<RemoteStatus?> = MutableStateFlow(RemoteStatus.NotFound)
    override val findMyRemoteAvailableStatus: StateFlow<RemoteStatus?> = _findMyRemoteAvailableStatus.asStateFlow()

    init {
        // Re-check the remote each time the dongle reports as connected
        scope.launch {
            observeDongleConnectionStateUseCase.isDongleConnected.collect(){
                // A false value leaves the last status unchanged, so a disconnect does not reset
                // it to NotFound.
                if (it.not())
                    return@collect

                // This runs inside collect, so the collector handles the next dongle emission only
                // after this call returns.
                val remoteStatus = usbProvider.verifyRemote()
                _findMyRemoteAvailableStatus.value = remoteStatus
                // Other statuses are stored but not logged.
                when(remoteStatus){
                    RemoteStatus.Working -> logger.info {  "Find my remote is working" }
                    RemoteStatus.NotWorking -> logger.error{"Find my remote is not working"}
                    else -> {}
                }
            }
        }
    }
}
