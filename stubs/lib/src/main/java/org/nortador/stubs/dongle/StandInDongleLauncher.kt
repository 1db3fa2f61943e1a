/*
 * Stand-in for plugging the USB dongle and its remote into the running program, which these machines
 * can't do (no USB or HID device, no way to emulate one). It starts the program (MainKt's main) and
 * reads commands on its standard input:
 *   plug            the stand-in dongle (StandInUsbDevice) is put in the USB library's device list,
 *                   which reports it connected, and the remote's HID interface (StandInHidDevice)
 *                   is attached as hid4java reports it
 *   unplug          both are detached
 *   press <hex...>  the remote sends that vendor report, e.g. "press 05 00 00 00 08" (MIC down),
 *                   "press 05 00 00 00 00" (all keys up)
 * Start: the README's start command with org.nortador.stubs.dongle.StandInDongleLauncherKt as the class.
 */
package org.nortador.stubs.dongle

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import net.codecrete.usb.Usb
import net.codecrete.usb.UsbDevice
import net.codecrete.usb.common.UsbDeviceRegistry
import org.hid4java.event.HidServicesEvent
import org.koin.core.context.GlobalContext
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController

/** The USB library's device list in place of the machine's, which holds no dongle. */
private class StandInUsbRegistry : UsbDeviceRegistry() {
    private val devices = CopyOnWriteArrayList<UsbDevice>()

    override fun monitorDevices() = Unit

    override fun getAllDevices(): List<UsbDevice> = devices.toList()

    fun plug(device: UsbDevice) {
        devices += device
        onDeviceConnectedHandler?.accept(device)
    }

    fun unplug(device: UsbDevice) {
        devices -= device
        onDeviceDisconnectedHandler?.accept(device)
    }
}

fun main(args: Array<String>) {
    val registry = StandInUsbRegistry()
    Usb::class.java.getDeclaredField("singletonInstance").apply { isAccessible = true }.set(null, registry)
    thread(isDaemon = true, name = "stand-in dongle") {
        var dongle: StandInUsbDevice? = null
        var remote: StandInHidDevice? = null
        generateSequence(::readLine).forEach { line ->
            runCatching {
                val words = line.trim().split(Regex("\\s+"))
                val hid = GlobalContext.get().get<HidVendorEventsController>()
                when (words[0]) {
                    "plug" -> {
                        dongle = StandInUsbDevice(0x2B0D, 0x0003, "SERIAL-1")
                            .also(registry::plug)
                        remote = StandInHidDevice(0x2B0D, 0x0003, 3, "SERIAL-1")
                            .also { hid.hidDeviceAttached(HidServicesEvent(it)) }
                    }
                    "unplug" -> {
                        remote?.let { it.unplug(); hid.hidDeviceDetached(HidServicesEvent(it)) }
                        dongle?.let(registry::unplug)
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
