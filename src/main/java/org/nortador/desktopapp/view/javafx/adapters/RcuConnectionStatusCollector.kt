/*
 * Maps each RemoteStatus to a Boolean error flag stored in impl.errorSeen, so a NotWorking status
 * seen by any collector stays reported for that use case.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.desktopapp.coresdk.usb.RemoteStatus

class RcuConnectionStatusCollector(
    private val downstream: FlowCollector<Boolean>,
    private val impl: ObserveRCUConnectionCheckUseCaseImpl
) : FlowCollector<RemoteStatus> {
    override suspend fun emit(value: RemoteStatus) {
        // Once a NotWorking status has been seen, the error stays reported
        val errorSeen = when (value) {
            // NotFound and Working emit the stored flag unchanged. For example, Working arriving
            // after an earlier NotWorking still emits true.
            RemoteStatus.NotFound -> impl.errorSeen
            RemoteStatus.Working -> impl.errorSeen
            RemoteStatus.NotWorking -> {
                impl.errorSeen = true
                true
            }
        }
        downstream.emit(errorSeen)
    }
}
