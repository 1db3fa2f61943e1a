/*
 * Stand-in for plugging the USB dongle and its remote into the running program, which these machines
 * can't do (no USB or HID device, no way to emulate one). It starts the program (MainKt's main) and
 * reads commands on its standard input:
 *   plug            the stand-in dongle (StandInUsbDevice) and the remote's HID interface
 *                   (StandInHidDevice) are attached, as the USB monitor and hid4java report them
 *   unplug          both are detached
 *   press <hex...>  the remote sends that vendor report, e.g. "press 05 00 00 00 08" (MIC down),
 *                   "press 05 00 00 00 00" (all keys up)
 * Start: the README's start command with org.nortador.stubs.dongle.StandInDongleLauncherKt as the class.
 */
package org.nortador.stubs.dongle

import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.hid4java.event.HidServicesEvent
import org.koin.core.context.GlobalContext
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl

fun main(args: Array<String>) {
    thread(isDaemon = true, name = "stand-in dongle") {
        var dongle: StandInUsbDevice? = null
        var remote: StandInHidDevice? = null
        generateSequence(::readLine).forEach { line ->
            runCatching {
                val words = line.trim().split(Regex("\\s+"))
                val koin = GlobalContext.get()
                val usb = koin.get<USBProvider>() as USBProviderImpl
                val hid = koin.get<HidVendorEventsController>()
                when (words[0]) {
                    "plug" -> {
                        dongle = StandInUsbDevice(0x2B0D, 0x0003, "SERIAL-1")
                            .also { runBlocking { usb.processMonitoringEvent(USBProviderImpl.USBMonitoringEvent(it, true)) } }
                        remote = StandInHidDevice(0x2B0D, 0x0003, 3, "SERIAL-1")
                            .also { hid.hidDeviceAttached(HidServicesEvent(it)) }
                    }
                    "unplug" -> {
                        remote?.let { it.unplug(); hid.hidDeviceDetached(HidServicesEvent(it)) }
                        dongle?.let { runBlocking { usb.processMonitoringEvent(USBProviderImpl.USBMonitoringEvent(it, false)) } }
                    }
                    "press" -> remote!!.press(words.drop(1).map { it.toInt(16).toByte() }.toByteArray())
                    else -> println("commands: plug, unplug, press <hex bytes>")
                }
                println("stand-in dongle: ${words[0]} done")
            }.onFailure { println("stand-in dongle: ${it.message}") }
        }
    }
    org.nortador.desktopapp.main(args)
}
