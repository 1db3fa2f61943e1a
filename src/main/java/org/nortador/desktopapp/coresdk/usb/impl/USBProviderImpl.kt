/*
 * Tracks at most one attached Nortador USB device and runs every transfer to it: buzz and verify
 * commands, grouped operations and firmware updates. Connect and disconnect callbacks from the USB
 * library feed a flow, whose collector attaches or detaches the device under a shared mutex. Each
 * operation takes that mutex, opens the device, claims interface 4, runs, then closes it again. A
 * firmware update holds the same mutex with an owner token, so other operations see the token and
 * return null rather than wait behind a transfer that can take minutes. `register` must run first,
 * since it installs the monitoring flow and does the first device scan.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import mu.KotlinLogging

import net.codecrete.usb.Usb
import net.codecrete.usb.UsbDevice
import net.codecrete.usb.UsbException

import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteUpdateInformation
import org.nortador.desktopapp.coresdk.usb.UsbConstants
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.DeviceType
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.slf4j.MDC

/**
 * Collaborators are told about attach and detach in this order: the HID events controller, then
 * the peer id provider, then the remote info provider. `usbDetectPeriod` is in milliseconds and is
 * used here only as the wait before each rescan in `forceDeviceReconnect`.
 */
class USBProviderImpl(
    private val peerIdProvider: PeerIdProvider,
    private val deviceDataDao: DeviceDataDao,
    private val usbDriverInstaller: USBDriverInstaller,
    private val nortadorDeviceRegistry: NortadorDeviceRegistry,
    private val hidVendorEventsController: HidVendorEventsController,
    private val dataPlatformEvents: DataPlatformEvents,
    private val usbDetectPeriod: Long = 12500L
) : USBProvider {

    internal val logger = KotlinLogging.logger {}

    /**
     * No replay and no buffer, so `emit` suspends until every current subscriber has taken the
     * event, and an event emitted with no subscribers is lost.
     */
    private val mutableRcuFirmwareUpdate = MutableSharedFlow<SoloAvatarEvent>()
    /**
     * Holds at most one attached Nortador device. It changes only through attachDevice and
     * detachDevice.
     */
    private val device = AtomicReference<UsbDevice?>(null)
    /**
     * Serialises all access to the device. The firmware update locks it with
     * `FIRMWARE_UPDATE_MUTEX_OWNER`, which lets `isUpdatingDeviceFirmware` tell that lock apart
     * from a short operation's lock.
     */
    private val deviceMutex = Mutex()

    // A failed firmware transfer fails only its own job, not the monitoring and the other work here.
    private val usbProviderScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Assigned only in `initializeMonitoringEventFlow`, so these two are unset until `register`
     * has got that far.
     */
    private lateinit var usbMonitoringFlow : Flow<USBMonitoringEvent>
    private lateinit var usbMonitoringCollectingJob : Job

    /**
     * The same instance is exposed through both the static and the live provider properties below.
     * It gets `this` so it can call back into the operation helpers.
     */
    private val _usbRemoteInfoProvider = USBRemoteInfoProviderImpl(this, dataPlatformEvents)
    override val usbStaticRemoteInfoProvider: USBRemoteInfoProviderImpl = _usbRemoteInfoProvider
    override val usbRemoteInfoProvider: USBRemoteInfoProviderImpl = _usbRemoteInfoProvider
    override val rcuFirmwareUpdate: SharedFlow<SoloAvatarEvent> = mutableRcuFirmwareUpdate

    /**
     * All delays are in milliseconds. `RCU_UPDATE_TIMEOUT` is 360000 ms, which is six minutes per
     * read while waiting for flash results.
     */
    companion object {
        const val FIRMWARE_UPDATE_MUTEX_OWNER = "FIRMWARE_UPDATE_MUTEX_OWNER"
        const val DELAY_TO_RETRY_BUZZ = 850L
        const val DELAY_TO_RECONNECT_REMOTE = 30000L
        const val DELAY_BEFORE_FIRMWARE_START_COMMAND = 2000L
        const val DELAY_BEFORE_FIRMWARE_END_COMMAND = 200L
        const val DELAY_BETWEEN_FIRMWARE_WRITES = 10L
        const val DELAY_FIRMWARE_LISTENING_PROCESS = 1000L
        const val RCU_UPDATE_TIMEOUT = 360000

        private const val HID_SCAN_SETTLING_DELAY = 200L
    }

    /**
     * The order matters: the HID controller is registered before the first scan, because attaching
     * calls `scanForHidDeviceChanges`. Monitoring starts only after a device present at startup
     * has been attached. Any throwable turns the result into false, and the steps after the
     * failing one are not run.
     */
    override suspend fun register(): Boolean {
        return try {
            hidVendorEventsController.register()
            checkForNortadorDevices()
            initializeMonitoringEventFlow()
            true
        } catch (ex: Throwable) {
            logger.error("Unable to register USB library", ex)
            false
        }
    }

    /**
     * Returns a Deferred at once, and the work runs in `usbProviderScope`. The mutex is held with
     * the owner token for the whole list, so monitoring events and other operations are skipped
     * until it ends. `all` stops at the first entry that yields false. For example, with three
     * entries where the second fails, the third is never sent and the final event is
     * `RCUFirmwareUpdateFailed`.
     */
    override suspend fun writeDeviceFirmware(updateInformation: List<USBRemoteUpdateInformation>): Deferred<Boolean> {
        return usbProviderScope.async {
            deviceMutex.withLock(FIRMWARE_UPDATE_MUTEX_OWNER) {
                mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateInProgress())

                val success = updateInformation.all { firmwareUpdateInformation ->
                    val usbDevice = device.get()
                    if (usbDevice != null) {
                        try {
                            usbDevice.open()
                            usbDevice.claimInterface(4)

                            // Awaited before listening starts, so the listener only begins after
                            // the end command has been written.
                            bulkFirmwareFile(
                                firmwareUpdateInformation.deviceType,
                                firmwareUpdateInformation.startUpdateCommand,
                                firmwareUpdateInformation.firmwareFile,
                                firmwareUpdateInformation.endCommand,
                                usbDevice).await()

                            // This call is the last expression of the try, so its Boolean decides
                            // whether `all` moves on to the next entry.
                            startListeningDeviceFlashProcess(firmwareUpdateInformation.deviceType,
                                usbDevice)
                        } catch (t: Throwable) {
                            logger.error("Unable to execute firmware update process: ", t)

                            mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateFailed)

                            false
                        } finally {
                            // Runs after the listener too, which may already have closed the
                            // device. `releaseDevice` does nothing when the device is not open.
                            releaseDevice(usbDevice)
                        }
                    } else {
                        false
                    }
                }
                mutableRcuFirmwareUpdate.emit(
                    when (success) {
                        true -> SoloAvatarEvent.RCUFirmwareUpdateSuccess
                        false -> SoloAvatarEvent.RCUFirmwareUpdateFailed
                    }
                )

                success
            }
        }
    }

    /**
     * Sends the start command on endpoint 5, then the file in 64-byte writes, then the end
     * command. There are 2 s of blocking sleep plus another 2 s of delay before the data goes out.
     * With 10 ms between writes, a 1 MiB file needs 16384 writes and at least about 164 s of delay
     * alone. A failing `transferOut` fails this Deferred, and `await` rethrows it into the
     * caller's catch.
     */
    private fun bulkFirmwareFile(deviceType: DeviceType,
                                 startCommand: String,
                                 firmwareFile: File,
                                 endCommand: String,
                                 usbDevice: UsbDevice): Deferred<Unit> {
        return usbProviderScope.async {
            logger.info { "$deviceType firmware update process started" }
            usbDevice.transferOut(5, startCommand.toByteArray()) // Start command sending

            TimeUnit.MILLISECONDS.sleep(DELAY_BEFORE_FIRMWARE_START_COMMAND)

            BufferedInputStream(FileInputStream(firmwareFile), 8192).use {
                delay(DELAY_BEFORE_FIRMWARE_START_COMMAND)

                logger.info { "Sending $deviceType firmware file started" }

                // Counts the chunks sent; it is not read anywhere else in this method.
                var writeUnit = 0
                var tempBuf = ByteArray(64)
                var i = it.read(tempBuf)

                // The loop ends on 0 or -1 from `read`. A 130-byte file reads 64, 64, then 2, and
                // the last 2-byte chunk is written as its own transfer.
                while (i > 0) {
                    writeUnit++

                    // Convert the last write when buffer size start decreasing
                    if (i < 64) {
                        tempBuf = tempBuf.copyOfRange(0, i)
                    }

                    usbDevice.transferOut(5, tempBuf)

                    delay(DELAY_BETWEEN_FIRMWARE_WRITES)

                    i = it.read(tempBuf)
                }

                delay(DELAY_BEFORE_FIRMWARE_END_COMMAND)

                logger.info { "Sending $deviceType firmware file ended" }
            }

            usbDevice.transferOut(5, endCommand.toByteArray())

            logger.info { "$deviceType firmware submit process ended, listening firmware flash process is starting" }
        }
    }

    /**
     * The Dongle path counts as done once the device shows up again after a forced reconnect. The
     * Rcu path is a loop over `status` that reads reports from endpoint 4 until
     * `parseUpdateResult` gives a final success or failure. A `UsbException` from any step is
     * taken as an unplugged device: the code forces a reconnect and returns false.
     */
    private suspend fun startListeningDeviceFlashProcess(deviceType: DeviceType, usbDevice: UsbDevice): Boolean {
        try {
            when (deviceType) {
                DeviceType.Dongle -> {
                    val reconnectedDevice = forceDeviceReconnect()

                    return reconnectedDevice != null
                }

                DeviceType.Rcu -> {
                    // Status 0 waits for the device, 1 reads its output, 2 handles the parsed result
                    var status = 0

                    var result: SoloAvatarEvent? = null
                    var output = byteArrayOf()

                    // Two failed reads in a row end the wait. For example, `transferIn` throws
                    // (tryRetry 1), the loop waits 1 s, then it throws again (tryRetry 2):
                    // `RCUFirmwareUpdateFailed` is emitted and false is returned. A read that
                    // succeeds resets the count.
                    val maximumTryRetry = 2
                    var tryRetry = 0

                    while (true) {
                        when (status) {
                          0 -> {
                                // A closed device ends the listening with false, before any read
                                // is tried.
                                val isReady = usbDevice.isOpened

                                if (!isReady) return false

                                delay(DELAY_FIRMWARE_LISTENING_PROCESS)

                                status = 1
                            }
                            1 -> {
                                output = try {
                                    // Each read may block for up to six minutes
                                    // (`RCU_UPDATE_TIMEOUT`).
                                    val usbOutput = usbDevice.transferIn(4, RCU_UPDATE_TIMEOUT)

                                    tryRetry = 0

                                    usbOutput
                                } catch (t: Throwable) {
                                    tryRetry++

                                    byteArrayOf()
                                }

                                if(output.isEmpty() && tryRetry >= maximumTryRetry) {
                                    logger.error { "$deviceType firmware flash process timed out" }

                                    mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateFailed)

                                    return false
                                }

                                status = 0

                                if (output.isNotEmpty()) {
                                    val parsedOutput = parseUpdateResult(output)

                                    if (parsedOutput != null) {
                                        result = parsedOutput

                                        // Final results are not emitted here, because the caller
                                        // emits the overall outcome. Only progress events, such as
                                        // the 25 and 50 values, go out at this point.
                                        if (result != SoloAvatarEvent.RCUFirmwareUpdateSuccess &&
                                            result != SoloAvatarEvent.RCUFirmwareUpdateFailed) {
                                            mutableRcuFirmwareUpdate.emit(parsedOutput)
                                        }

                                        status = 2
                                    }
                                }
                            }
                            else -> {
                                logger.info { "$deviceType firmware flash process update: $result" }

                                val successfullyFlashed =
                                    result == SoloAvatarEvent.RCUFirmwareUpdateSuccess

                                // A non-final parsed result goes back to status 0 and keeps
                                // listening.
                                if (result == SoloAvatarEvent.RCUFirmwareUpdateSuccess ||
                                    result == SoloAvatarEvent.RCUFirmwareUpdateFailed) {
                                    logger.info { "$deviceType firmware flash process ended" }

                                    // The device is released and the code waits 30 s before the
                                    // static state is reset and read again, so the remote has time
                                    // to come back after flashing.
                                    releaseDevice(usbDevice)

                                    delay(DELAY_TO_RECONNECT_REMOTE)

                                    triggerDeviceStaticStateUpdate { _usbRemoteInfoProvider.resetDeviceStaticState() }

                                    return successfullyFlashed
                                } else {
                                    status = 0
                                }
                            }
                        }
                    }
                }
            }
        } catch (ioException: UsbException) {
            logger.error { "The device $deviceType was disconnected" }

            forceDeviceReconnect()

            return false
        }
    }

    /**
     * Clears the tracked device, then scans twice, each time after waiting `usbDetectPeriod`. With
     * the default of 12500 ms this gives up after about 25 s. `status` counts attempts 1 and 2,
     * and the third pass returns null. Attaching here does not take the mutex, so it also works
     * while the firmware update holds it.
     */
    private suspend fun forceDeviceReconnect(): UsbDevice? {
        detachDevice()

        val maximumRetryToReconnect = 2
        var status = 0

        while (true) {
            status++

            if (status <= maximumRetryToReconnect) {
                delay(usbDetectPeriod)

                val attachedDevice = checkForNortadorDevices()

                if (attachedDevice != null) return attachedDevice
            } else {
                return null
            }
        }
    }

    /**
     * Does nothing unless the device is open. A failure to release the interface is swallowed by
     * `runCatching`, so `close` still runs. A failure in `close` is only logged, so callers in
     * `finally` blocks never throw from here.
     */
    private fun releaseDevice(usbDevice: UsbDevice) {
        try {
            if (usbDevice.isOpened) {
                runCatching {
                    if (usbDevice.getInterface(4).isClaimed) {
                        usbDevice.releaseInterface(4)
                    }
                }

                usbDevice.close()

                logger.info { "The device has been closed and released" }
            }
        } catch (t: Throwable) {
            logger.error(t) { "Error releasing the USB device. Has it been unplugged in the middle of an operation?" }
        }
    }

    /**
     * Matches reports that start with the ASCII bytes "OTA". Byte 3 holds the dongle result codes.
     * Otherwise the bytes "RCU" at 3 to 5 are followed by a transfer code at byte 6, or by "RES"
     * at 6 to 8 with the RCU result at byte 9. The meanings are as the log lines state. Any other
     * report, including an unknown code, returns null, and the listener keeps reading.
     */
    private fun parseUpdateResult(bytes: ByteArray): SoloAvatarEvent? {
        logger.info("${bytes.size} bytes received from Dongle or RCU update process.")

        if (bytes[0].toChar() == 'O' && bytes[1].toChar() == 'T' && bytes[2].toChar() == 'A') {
            if (bytes[3].toInt() == 0x11) {
                logger.info("Dongle Firmware Update was successful!")
                return SoloAvatarEvent.RCUFirmwareUpdateSuccess
            }
            if (bytes[3].toInt() == 0x22) {
                logger.info("Dongle OTA Failed,Reason:CRC wrong!")
                return SoloAvatarEvent.RCUFirmwareUpdateFailed
            }
            if (bytes[3].toInt() == 0x33) {
                logger.info("Dongle OTA Failed,Reason:data send stop!")
                return SoloAvatarEvent.RCUFirmwareUpdateFailed
            }
            // Checked only after the three dongle codes have not matched at byte 3.
            if (bytes[3].toChar() == 'R' && bytes[4].toChar() == 'C' && bytes[5].toChar() == 'U') {
                if (bytes[6].toInt() == 0x11) {
                    logger.info("bin_RCU transfer Success!")
                    return SoloAvatarEvent.RCUFirmwareUpdateInProgress(25)
                }
                if (bytes[6].toInt() == 0x22) {
                    logger.info("bin_RCU transfer Failed,Reason:CRC wrong!")
                    return SoloAvatarEvent.RCUFirmwareUpdateFailed
                }
                if (bytes[6].toInt() == 0x33) {
                    logger.info("bin_RCU transfer Failed,Reason:data send stop!")
                    return SoloAvatarEvent.RCUFirmwareUpdateFailed
                }
                if (bytes[6].toInt() == 0x44) {
                    logger.info("RCU packet transfer start!")
                    logger.info("Please wait 90 seconds for transfer from dongle to RCU to complete.")
                    return SoloAvatarEvent.RCUFirmwareUpdateInProgress(50)
                }
                if (bytes[6].toChar() == 'R' && bytes[7].toChar() == 'E' && bytes[8].toChar() == 'S') {
                    return if (bytes[9].toInt() == 0x66) {
                        logger.info("OTA RCU Success! Please wait 10 seconds for RCU to reconnect.")
                        SoloAvatarEvent.RCUFirmwareUpdateSuccess
                    } else if (bytes[9].toInt() == 0x01) {
                        logger.info("OTA RCU fail,reason:CRC error!\n")
                        SoloAvatarEvent.RCUFirmwareUpdateFailed
                    } else if (bytes[9].toInt() == 0x02) {
                        logger.info("OTA RCU fail,reason:OPCODE error!")
                        SoloAvatarEvent.RCUFirmwareUpdateFailed
                    } else if (bytes[9].toInt() == 0x03) {
                        logger.info("OTA RCU fail,reason:STATE error!")
                        SoloAvatarEvent.RCUFirmwareUpdateFailed
                    } else {
                        null
                    }
                }
            }
        }

        return null // The output is not the end of the flashing process, continue listening
    }

    /**
     * Fire-and-forget. A retry happens only when `executeOperation` returns false, meaning the
     * transfer threw and the fallback value was used. A null result, from no device or a firmware
     * update in progress, does not trigger the driver install or the retry.
     */
    override fun buzzRemote() {
        val buzzRemoteOperation: (UsbDevice) -> Boolean = { usbDevice ->
            usbDevice.transferOut(5, "BuzzONcmd".toByteArray())
            true
        }

        usbProviderScope.launch {
            try {
                val buzzed = executeOperation(fallBackValue = false, operationName = "buzzRemote", operation = buzzRemoteOperation)
                if (buzzed == false) {
                    // The installer gets `checkIfInterfaceClaimable` as its check, then the buzz
                    // is tried once more after 850 ms.
                    usbDriverInstaller.install { checkIfInterfaceClaimable() }
                    delay(DELAY_TO_RETRY_BUZZ)
                    executeOperation(false, "buzzRemote", operation = buzzRemoteOperation)
                }
            } catch (ex: Throwable) {
                logger.error(ex) { "Error buzzing the remote" }
            }
        }
    }

    /**
     * A "noop" write that succeeds gives Working, and one that throws gives NotWorking through the
     * false fallback. No tracked device, a firmware update in progress, or an exception outside
     * the operation all give null and so NotFound.
     */
    override suspend fun verifyRemote(): RemoteStatus = withContext(usbProviderScope.coroutineContext) {
        val verificationResult = try {
            executeOperation(fallBackValue = false, operationName = "verifyRemote") { usbDevice ->
                usbDevice.transferOut(5, "noop".toByteArray())
                true
            }
        } catch (ex: Throwable) {
            logger.error(ex) { "Error verifying remote status" }
            null
        }
        if (verificationResult == null) {
            RemoteStatus.NotFound
        } else {
            if (verificationResult) RemoteStatus.Working else RemoteStatus.NotWorking
        }
    }

    /**
     * Launched so the caller does not wait: runs `before`, then reads the versions of the dongle
     * and the remote, twice at most while a device is attached, waiting 5 s after a failed read.
     */
    private fun triggerDeviceStaticStateUpdate(
        before: suspend () -> Unit
    ) {
        usbProviderScope.launch {
            before()
            repeat(2) {
                // Stops early when the device is gone or the provider reports a successful read.
                // Otherwise it retries once after 5 s.
                if (device.get() == null || _usbRemoteInfoProvider.updateDeviceStaticState(false)) return@launch
                delay(5000L)
            }
        }
    }

    private suspend fun waitForRcuInitialInformationUpdate() {
        delay(UsbConstants.RCU_INITIAL_INFORMATION_UPDATE_DELAY)
    }

    /**
     * Enumerates the USB bus directly instead of using the tracked device, and returns the first
     * match the registry accepts as an updatable dongle. Any exception gives null.
     */
    override fun getAttachedDongle(): UsbDevice? {
        return try {
            Usb.getDevices().find {
                nortadorDeviceRegistry.isSoloUpdatableDongle(it.vendorId, it.productId)
            }
        } catch (e: Exception) {
            logger.error { e.message }
            null
        }
    }

    /**
     * True only when the tracked device has the given vendor and product ids and can also be
     * opened with interface 4 claimed. An untracked but plugged-in dongle gives false.
     */
    override suspend fun isDongleInstalled(
        vendorId: Int,
        productId: Int
    ): Boolean {
        return device.get()?.let {
            if (it.vendorId == vendorId && it.productId == productId) {
                checkIfInterfaceClaimable()
            } else {
                false
            }
        } ?: false
    }

    // True when the device could be opened and its interface claimed
    private suspend fun checkIfInterfaceClaimable(): Boolean {
        // The flag is set only if `open` and `claimInterface` succeeded and the lambda ran. It
        // stays false when there is no device, when the claim throws, or when a firmware update
        // holds the lock.
        var successful = false
        executeOperation(operationName = "checkIfInterfaceClaimable") {
            successful = true
        }
        return successful
    }

    private fun initializeMonitoringEventFlow() {
        // The callbacks are installed when collection starts. `trySend` does not suspend, so an
        // event is dropped if the channel buffer is full. `awaitClose` keeps the flow alive until
        // the collecting job is cancelled.
        usbMonitoringFlow = callbackFlow<USBMonitoringEvent> {
            Usb.setOnDeviceConnected { connectedDevice -> trySend(USBMonitoringEvent(connectedDevice, true)) }
            Usb.setOnDeviceDisconnected { disconnectedDevice -> trySend(USBMonitoringEvent(disconnectedDevice, false)) }
            awaitClose()
        }

        // A single collector handles events one at a time, in the order the library reported them.
        usbMonitoringCollectingJob = usbProviderScope.launch {
            usbMonitoringFlow.collect {
                processMonitoringEvent(it)
            }
        }
    }

    /**
     * Non-Nortador devices are ignored. Attach and detach run through `getDeviceLock`, so an event
     * that arrives during a firmware update is skipped, not queued. Failures are logged and not
     * rethrown, so one bad event does not stop the monitoring collector.
     */
    internal suspend fun processMonitoringEvent(event: USBMonitoringEvent) {
        val deviceId = deviceDataDao.get().deviceId

        val monitoringAction: suspend () -> Unit = {
            val eventDevice = event.device
            if (isNortadorDescriptor(eventDevice)) {
                if (event.isAttach) {
                    attachDevice(eventDevice)
                } else {
                    // Any Nortador device disconnecting clears the current device, whichever one it
                    // was.
                    detachDevice()
                }
            }
        }

        suspend fun process() {
            try {
                getDeviceLock("processMonitoringEvent", monitoringAction)
            } catch (t : Throwable) {
                logger.error("Unable to execute USB monitoring operation ", t)
            }
        }

        // When a device id is known, it is put in the logging MDC for the duration of the event.
        // The closeable removes it afterwards, and any value it replaced is restored in `finally`.
        if (deviceId == null) {
            process()
        } else {
            val previousValue = MDC.get(deviceIdMDCKey)
            try {
                MDC.putCloseable(deviceIdMDCKey, deviceId).use {
                    process()
                }
            } finally {
                if (previousValue != null) {
                    MDC.put(deviceIdMDCKey, previousValue)
                }
            }
        }
    }

    /**
     * Attaches the first Nortador device found, or detaches when none is present. The returned
     * value is whatever is tracked afterwards, which can be a device attached earlier if one was
     * already held.
     */
    private suspend fun checkForNortadorDevices(): UsbDevice? {
        val nortadorDevice = Usb.getDevices().find(::isNortadorDescriptor)
        if (nortadorDevice != null) {
            attachDevice(nortadorDevice)
        } else {
            detachDevice()
        }
        return device.get()
    }

    private fun isNortadorDescriptor(it: UsbDevice) =
        nortadorDeviceRegistry.isNortadorStandardKeyCodeDevice(it.vendorId, it.productId) ||
        nortadorDeviceRegistry.isNortadorVendorKeyCodeDevice(it.vendorId, it.productId)

    /**
     * `compareAndExchange` returns the previous value, so null means this call won the slot. A
     * second device that connects while one is tracked is only logged. The 200 ms wait comes
     * before the HID rescan, and the static state refresh waits
     * `RCU_INITIAL_INFORMATION_UPDATE_DELAY` first.
     */
    private suspend fun attachDevice(newDevice: UsbDevice) {
        val existingDevice = device.compareAndExchange(null, newDevice)
        if (existingDevice != null) {
            logger.debug { "Found USB paired device. NOT attaching as is already attached: ${newDevice.serialNumber}" }
        } else {
            logger.info { "Found USB paired device. Attaching: ${newDevice.serialNumber}" }
            delay(HID_SCAN_SETTLING_DELAY) // HID subsystem takes some time to settle
            hidVendorEventsController.scanForHidDeviceChanges(true)
            peerIdProvider.attachNewPeer(newDevice.serialNumber)
            triggerDeviceStaticStateUpdate(
                before = { waitForRcuInitialInformationUpdate() }
            )
        }
    }

    /**
     * The reference is cleared last, so `device.get()` stays non-null while the HID rescan, the
     * peer detach and the state reset run.
     */
    private suspend fun detachDevice() {
        val existingDevice = device.get()
        if (existingDevice == null) {
            logger.debug { "Removing USB paired device. NOT detaching as is already detached" }
        } else {
            logger.info { "Removing USB paired device. Detaching..." }
            delay(HID_SCAN_SETTLING_DELAY)
            hidVendorEventsController.scanForHidDeviceChanges(false)
            peerIdProvider.detachPeer()
            _usbRemoteInfoProvider.resetDeviceStaticState()
            device.set(null)
        }
    }

    /**
     * True only while the mutex is held with the firmware owner token. A short operation's lock
     * returns false here.
     */
    private fun isUpdatingDeviceFirmware(operationName : String) : Boolean {
        val isHoldingDeviceLock =
            deviceMutex.holdsLock(FIRMWARE_UPDATE_MUTEX_OWNER)

        if (isHoldingDeviceLock) {
            logger.info { "Aborting operation $operationName because the device is lock by the firmware updating process" }
        }

        return isHoldingDeviceLock
    }

    /**
     * Skips the callback during a firmware update, and otherwise waits for the mutex.
     */
    private suspend fun getDeviceLock(operation : String, callback : suspend () -> Unit) {
        if (isUpdatingDeviceFirmware(operation)) return

        deviceMutex.withLock {
            callback()
        }
    }

    /**
     * All fields are mutable and default to null, so the state can be filled in one value at a
     * time and cleared by creating a new instance.
     */
    data class DeviceStaticState(
        var dongleSpecs: DeviceSpecs? = null,
        var dongleMac: String? = null,
        var remoteSpecs: DeviceSpecs? = null,
        var remoteMac: String? = null,
    )

    /**
     * Returns null during a firmware update or with no tracked device. It returns `fallBackValue`
     * when opening, claiming or the operation throws, and the operation's own result otherwise.
     * The device is opened and closed around every single call.
     */
    internal suspend fun <T> executeOperation(fallBackValue: T? = null, operationName: String, operation: (UsbDevice) -> T): T? {
        if (isUpdatingDeviceFirmware(operationName)) return null

        return deviceMutex.withLock {
            val ourDevice = device.get()
            if (ourDevice != null) {
                try {
                    ourDevice.open()
                    ourDevice.claimInterface(4)

                    operation(ourDevice)
                } catch (t: Throwable) {
                    logger.warn("Unable to execute USB operation ", t)
                    fallBackValue
                } finally {
                    releaseDevice(ourDevice)
                }
            } else null
        }
    }

    /**
     * The result type of `executeOperations`. Slots for operations that were not passed are typed
     * Unit and hold null.
     */
    data class OperationsResults <T, U, V, W, X, Y, Z> (
        val result1 : T?,
        val result2 : U?,
        val result3 : V?,
        val result4 : W?,
        val result5 : X?,
        val result6 : Y?,
        val result7 : Z?
    )

    /**
     * These overloads are inline with `noinline` lambdas so they can pass the lambdas on to the
     * seven-slot version, filling the rest with null.
     */
    internal suspend inline fun <T, U> executeOperations(operationName: String,
                                                        noinline operation1 : (UsbDevice) -> T,
                                                        noinline operation2 : (UsbDevice) -> U): OperationsResults<T, U, Unit, Unit, Unit, Unit, Unit> =
        executeOperations(operationName, operation1, operation2, null, null, null, null, null)

    internal suspend inline fun <T, U, V> executeOperations(operationName: String,
                                                           noinline operation1 : (UsbDevice) -> T,
                                                           noinline operation2 : (UsbDevice) -> U,
                                                           noinline operation3 : (UsbDevice) -> V): OperationsResults<T, U, V, Unit, Unit, Unit, Unit> =
        executeOperations(operationName, operation1, operation2, operation3, null, null, null, null)

    internal suspend inline fun <T, U, V, W> executeOperations(operationName: String,
                                                              noinline operation1 : (UsbDevice) -> T,
                                                              noinline operation2 : (UsbDevice) -> U,
                                                              noinline operation3 : (UsbDevice) -> V,
                                                              noinline operation4 : (UsbDevice) -> W): OperationsResults<T, U, V, W, Unit, Unit, Unit> =
        executeOperations(operationName, operation1, operation2, operation3, operation4, null, null, null)

    internal suspend inline fun <T, U, V, W, X> executeOperations(operationName: String,
                                                                 noinline operation1 : (UsbDevice) -> T,
                                                                 noinline operation2 : (UsbDevice) -> U,
                                                                 noinline operation3 : (UsbDevice) -> V,
                                                                 noinline operation4 : (UsbDevice) -> W,
                                                                 noinline operation5 : (UsbDevice) -> X): OperationsResults<T, U, V, W, X, Unit, Unit> =
        executeOperations(operationName, operation1, operation2, operation3, operation4, operation5, null, null)

    internal suspend inline fun <T, U, V, W, X, Y> executeOperations(operationName: String,
                                                                    noinline operation1 : (UsbDevice) -> T,
                                                                    noinline operation2 : (UsbDevice) -> U,
                                                                    noinline operation3 : (UsbDevice) -> V,
                                                                    noinline operation4 : (UsbDevice) -> W,
                                                                    noinline operation5 : (UsbDevice) -> X,
                                                                    noinline operation6 : (UsbDevice) -> Y): OperationsResults<T, U, V, W, X, Y, Unit> =
        executeOperations(operationName, operation1, operation2, operation3, operation4, operation5, operation6, null)

    /**
     * Runs the operations in order from 1 to 7 inside one lock and one open-and-claim. If any of
     * them throws, every slot comes back null, including those already computed. For example, if
     * operation3 throws, the results of 1 and 2 are discarded. A firmware update in progress or no
     * tracked device also gives all nulls.
     */
    internal suspend fun <T, U, V, W, X, Y, Z> executeOperations(operationName: String,
                                                                 operation1 : (UsbDevice) -> T,
                                                                 operation2 : (UsbDevice) -> U,
                                                                 operation3 : ((UsbDevice) -> V)? = null,
                                                                 operation4 : ((UsbDevice) -> W)? = null,
                                                                 operation5 : ((UsbDevice) -> X)? = null,
                                                                 operation6 : ((UsbDevice) -> Y)? = null,
                                                                 operation7 : ((UsbDevice) -> Z)? = null): OperationsResults<T, U, V, W, X, Y, Z> {
        val nullResults = OperationsResults<T, U, V, W, X, Y, Z>(null, null, null, null, null, null, null)

        if (isUpdatingDeviceFirmware(operationName)) return nullResults

        return deviceMutex.withLock {
            val ourDevice = device.get()

            if (ourDevice != null) {
                try {
                    ourDevice.open()
                    ourDevice.claimInterface(4)

                    OperationsResults(operation1(ourDevice),
                        operation2(ourDevice),
                        operation3?.invoke(ourDevice),
                        operation4?.invoke(ourDevice),
                        operation5?.invoke(ourDevice),
                        operation6?.invoke(ourDevice),
                        operation7?.invoke(ourDevice))
                } catch (t: Throwable) {
                    logger.warn("Unable to execute USB operations ", t)
                    nullResults
                } finally {
                    releaseDevice(ourDevice)
                }
            } else nullResults
        }
    }

    /**
     * `isAttach` is true for a connect callback and false for a disconnect.
     */
    data class USBMonitoringEvent(
        val device: UsbDevice,
        val isAttach: Boolean
    )
}
