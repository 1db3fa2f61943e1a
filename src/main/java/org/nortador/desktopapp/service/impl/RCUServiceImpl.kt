package org.nortador.desktopapp.service.impl

import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.RCUService

class RCUServiceImpl(private val usbProvider: USBProvider) : RCUService {
    override fun buzzRemote() = usbProvider.buzzRemote()
}
