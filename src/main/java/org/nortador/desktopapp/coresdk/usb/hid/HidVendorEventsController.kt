/*
 * Keeps at most one vendor HID interface of a registered dongle attached at a time and hands it to
 * a processor coroutine. register() builds hid4java services with scanning, auto start and auto
 * shutdown off, then blocks through a startup retry loop before it adds a shutdown hook. After
 * that, devices are only rescanned when scanForHidDeviceChanges is called, and hid4java reports
 * the changes through the listener callbacks, which filter and then attach or detach. The device
 * reference prevents a double attach, and jobKeyProcessor holds the running processor job.
 * register() must run first, because hidServices is lateinit.
 */
package org.nortador.desktopapp.coresdk.usb.hid

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KLogger
import mu.KotlinLogging
import mu.withLoggingContext
import org.hid4java.HidDevice
import org.hid4java.HidManager
import org.hid4java.HidServices
import org.hid4java.HidServicesListener
import org.hid4java.HidServicesSpecification
import org.hid4java.ScanMode
import org.hid4java.event.HidServicesEvent
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.log.getDeviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.NotifyHidInterfaceErrorUseCase

/**
 * The default scope uses a single-thread executor, so the startup loop, every scan and every
 * processor job launched here run one at a time on that thread.
 */
class HidVendorEventsController(
    private val peerIdProvider: PeerIdProvider,
    private val nortadorDeviceRegistry: NortadorDeviceRegistry,
    private val deviceDataDao: DeviceDataDao,
    private val hidVendorEventsProcessor: HidVendorEventsProcessor,
    private val notifyHidInterfaceErrorUseCase: NotifyHidInterfaceErrorUseCase,
    private val scope: CoroutineScope = CoroutineScope(
        Executors.newFixedThreadPool(1).asCoroutineDispatcher(),
    ),
) : HidServicesListener {
    private val logger: KLogger = KotlinLogging.logger {}
    private lateinit var hidServices: HidServices
    /**
     * Holds the attached HID device, or null. The compare-and-exchange in attachDevice lets only
     * the first caller set it.
     */
    private val device: AtomicReference<HidDevice?> = AtomicReference(null)
    /**
     * This is a plain var, not atomic. It is replaced in attachDevice and cleared in
     * scanForHidDeviceChanges.
     */
    private var jobKeyProcessor: Job? = null

    fun register() {
        runCatching {
            val hidServicesSpecification = HidServicesSpecification().apply {
                this.isAutoStart = false
                this.isAutoShutdown = false
                // With NO_SCAN and no auto start, hid4java never enumerates devices by itself. It
                // sees a change only when scan() is called.
                this.scanMode = ScanMode.NO_SCAN
            }

            // Note: We use runBlocking here instead of launching a coroutine so that the initial HID scan
            // completes before register() returns.
            runBlocking(scope.coroutineContext) {
                hidServices = HidManager.getHidServices(hidServicesSpecification)
                hidServices.addHidServicesListener(this@HidVendorEventsController)
                hidServices.start()
                // Runs before register() returns. If a dongle is present but its interface never
                // appears, this waits through 19 delays of 500 ms, about 9.5 s, before it returns.
                handleHidDevicesWhenStarting()
            }

            // The hook is added only when every step above succeeded, because an exception jumps
            // straight to the logging below.
            Runtime.getRuntime()
                .addShutdownHook(Thread({ hidServices.shutdown() }, "hid4java-shutdown"))
        }.exceptionOrNull()?.let {
            // A failure is only logged and never rethrown to the caller.
            logger.error("Unable to register HID library", it)
        }
    }

    /**
     * On removal, the processor job is cancelled right away, before hid4java reports the detach.
     * The scan is launched on the scope, so this method returns at once and results arrive later
     * through the callbacks.
     */
    fun scanForHidDeviceChanges(isAttach: Boolean) {
        if (!isAttach) {
            jobKeyProcessor?.cancel()
            jobKeyProcessor = null
        }
        scope.launch { hidServices.scan() }
    }

    override fun hidDeviceAttached(event: HidServicesEvent) {
        val nortadorHidDevice = event.hidDevice

        // The check includes the interface number, so other interfaces of the same dongle are
        // ignored.
        if (!isNortadorDescriptor(nortadorHidDevice)) return

        // The device id for the logging context is read from deviceDataDao on every event.
        withLoggingContext(getDeviceIdMDCKey() to deviceDataDao.get().deviceId) {
            attachDevice(event.hidDevice)
        }
    }

    override fun hidDeviceDetached(event: HidServicesEvent) {
        val nortadorHidDevice = event.hidDevice

        if (!isNortadorDescriptor(nortadorHidDevice)) return

        withLoggingContext(getDeviceIdMDCKey() to deviceDataDao.get().deviceId) {
            detachDevice()
        }
    }

    override fun hidFailure(event: HidServicesEvent?) {
        logger.warn { "Event received (but we were not expecting it): $event" }
    }

    override fun hidDataReceived(event: HidServicesEvent?) {
        logger.warn { "Event received (but we were not expecting it): $event" }
    }

    /**
     * Cancels the job and detaches the peer before the reference is cleared. A second detach finds
     * null and only logs.
     */
    private fun detachDevice() {
        device.get().let {
            if (it != null) {
                logger.info { "Removing HID paired device. Detaching..." }
                jobKeyProcessor?.cancel()
                peerIdProvider.detachPeer()
                device.set(null)
            } else {
                logger.debug { "Removing HID paired device. NOT detaching as is already detached" }
            }
        }
    }

    /**
     * Matches vendor, product and interface. The startup loop also uses a two-argument check,
     * which matches the dongle whatever its interface.
     */
    private fun isNortadorDescriptor(device: HidDevice): Boolean =
        nortadorDeviceRegistry.isNortadorVendorKeyCodeDevice(
            device.vendorId,
            device.productId,
            device.interfaceNumber
        )
    /**
     * Handles HID device enumeration during startup.
     *
     * A Nortador dongle may already be attached while its HID interface is not yet visible, so this
     * method retries up to 20 times, waiting 500 ms between attempts. If no Nortador dongle is detected
     * at all, it stops immediately.
     *
     * If the interface is still not discovered after 20 attempts, it notifies the user.
     */
    private suspend fun handleHidDevicesWhenStarting() {
        val maxRetries = 20
        val retryDelayMs = 500L
        val startTime = System.currentTimeMillis()

        var attemptNumber = 0
        // For example, with no dongle present the loop returns on the first pass and the user is
        // not notified. With a dongle whose interface is found on the third pass, it returns after
        // two delays, about 1000 ms.
        while (attemptNumber < maxRetries) {
            val attachedHidDevices = hidServices.attachedHidDevices

            // Check if any Nortador dongle is detected (even if HID interface not ready yet)
            val nortadorDongleDetected = attachedHidDevices.any { device ->
                nortadorDeviceRegistry.isNortadorVendorKeyCodeDevice(device.vendorId, device.productId)
            }

            if (!nortadorDongleDetected) {
                val elapsedMs = System.currentTimeMillis() - startTime
                logger.debug {
                    "No Nortador dongle detected, stopping startup scan after ${elapsedMs}ms (attempt ${attemptNumber + 1})"
                }
                return
            }

            // Try to find the HID interface
            val nortadorHidDevice = attachedHidDevices
                .firstOrNull { device -> isNortadorDescriptor(device) }

            if (nortadorHidDevice != null) {
                val elapsedMs = System.currentTimeMillis() - startTime
                logger.info {
                    "Found HID device on startup scan attempt ${attemptNumber + 1} after ${elapsedMs}ms"
                }
                attachDevice(nortadorHidDevice)
                return
            }

            // Nortador detected but HID interface not ready yet - retry
            if (attemptNumber < maxRetries - 1) {
                logger.debug {
                    "HID interface not ready on startup, retrying in ${retryDelayMs}ms (attempt ${attemptNumber + 1}/$maxRetries)"
                }
                delay(retryDelayMs)
            }

            attemptNumber++
        }

        val elapsedMs = System.currentTimeMillis() - startTime
        logger.error {
            "HID interface not available after $maxRetries startup scan attempts (${elapsedMs}ms elapsed)"
        }

        // Notify user of the HID interface error
        notifyHidInterfaceErrorUseCase()
    }

    private fun attachDevice(hidDevice: HidDevice) {
        // The call returns the value that was there before. Null means this call stored hidDevice.
        val existingDevice = device.compareAndExchange(null, hidDevice)
        // Don't attach if already attached.
        if (existingDevice != null) {
            logger.debug {
                "Found HID paired device. NOT attaching as is already attached: ${hidDevice.serialNumber}"
            }
            return
        }

        logger.info { "Found HID paired device. Attaching: ${hidDevice.serialNumber}" }
        val serialNumber = hidDevice.serialNumber

        // The peer is attached before the processor starts, so the job begins with the new peer in
        // place.
        peerIdProvider.attachNewPeer(serialNumber)

        // Cancels any leftover job, such as one that scanForHidDeviceChanges did not clear, so
        // that only one processor runs.
        jobKeyProcessor?.cancel()
        // The processor gets the device and this controller, and it runs on the scope until it
        // finishes or is cancelled.
        jobKeyProcessor = scope.launch {
            hidVendorEventsProcessor
                .attachDeviceJob(hidDevice, this@HidVendorEventsController)
        }
    }

    companion object {
        private const val INITIAL_SCAN_MAX_RETRIES = 20
        private const val INITIAL_SCAN_RETRY_DELAY_MS = 500L
    }
}
