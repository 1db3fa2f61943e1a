/*
 * Flow collector that passes each monitoring event it receives to the provider's
 * processMonitoringEvent, one at a time and in emission order.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.flow.FlowCollector

internal class MonitoringEventCollector(
    private val provider: USBProviderImpl,
) : FlowCollector<USBProviderImpl.USBMonitoringEvent> {
    override suspend fun emit(value: USBProviderImpl.USBMonitoringEvent) {
        provider.processMonitoringEvent(value)
    }
}
