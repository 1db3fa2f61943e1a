/*
 * Adapts a RemoteStatus flow into a Boolean error flow. Each collection gets a new collector, but
 * all of them share the errorSeen state held in impl.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.desktopapp.coresdk.usb.RemoteStatus

class RcuConnectionStatusFlow(
    private val source: Flow<RemoteStatus>,
    private val impl: ObserveRCUConnectionCheckUseCaseImpl
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RcuConnectionStatusCollector(collector, impl))
    }

}
