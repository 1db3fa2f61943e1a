/*
 * Replaces the provider's stored static device state with a freshly constructed default
 * DeviceStaticState.
 */
package org.nortador.desktopapp.coresdk.usb.impl

private suspend fun USBProviderImpl.resetDeviceStaticState() {
    deviceStaticState.set(USBProviderImpl.DeviceStaticState())
}
