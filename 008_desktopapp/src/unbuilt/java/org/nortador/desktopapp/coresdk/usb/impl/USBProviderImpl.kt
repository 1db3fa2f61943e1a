/*
 * Tracks a single USB-attached Nortador device for the desktop app. It finds that device, runs
 * short request and reply exchanges over fixed bulk endpoints, caches dongle and remote versions
 * and MAC addresses, and streams firmware files to the device. register scans for a device that is
 * already plugged in, then starts a hot-plug callback flow whose events attach or detach the
 * tracked device. Every exchange goes through executeOperation, which opens the device, claims the
 * app interface, runs a lambda and releases the device, all under one Mutex. A firmware update
 * holds that Mutex with a named owner for its whole run, so other operations and hot-plug events
 * return early instead of queueing, and update progress is published on rcuFirmwareUpdate.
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
import mu.withLoggingContext
import net.codecrete.usb.Usb
import net.codecrete.usb.UsbDevice
import net.codecrete.usb.UsbException
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticDataProvider
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.DeviceType
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

/**
 * Serves both the live USB operations and the cached static data views. usbDetectPeriod is how
 * long forceDeviceReconnect waits after detaching before it rescans: 12500 ms by default.
 */
internal class USBProviderImpl(
    private val peerIdProvider: PeerIdProvider,
    private val deviceDataDao: DeviceDataDao,
    private val usbDriverInstaller: USBDriverInstaller,
    private val nortadorDeviceRegistry: NortadorDeviceRegistry,
    private val usbDetectPeriod: Long = 12500 // Delay before looking for the device again after a forced reconnect
) : USBProvider, USBStaticDataProvider {

    private val logger = KotlinLogging.logger { }
    /**
     * The one tracked device, or null when none is attached. Only attachDevice sets it, and only
     * when it is empty; detachDevice clears it. A second Nortador device plugged in while one is
     * tracked is therefore ignored.
     */
    private val device = AtomicReference<UsbDevice?>(null)
    /**
     * Cache read by the non-suspending getters. The suspending getters and setDeviceStaticState
     * change its fields in place. The whole object is swapped for a fresh one on detach and after
     * an RCU flash ends.
     */
    private val deviceStaticState = AtomicReference(DeviceStaticState())
    /**
     * Serializes every device exchange. writeDeviceFirmware locks it with
     * FIRMWARE_UPDATE_MUTEX_OWNER, which is the token isUpdatingDeviceFirmware checks.
     */
    private val deviceMutex = Mutex()
    /**
     * Built with no replay and no extra buffer. emit suspends until every current subscriber takes
     * the event, and an event emitted with no subscriber is dropped.
     */
    private val mutableRcuFirmwareUpdate = MutableSharedFlow<SoloAvatarEvent>()
    /**
     * SupervisorJob keeps one failed launch or async from cancelling the scope's other coroutines,
     * such as the monitoring collector.
     */
    private val usbProviderScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Assigned only in initializeMonitoringEventFlow, which register calls.
     */
    private lateinit var usbMonitoringFlow: Flow<USBMonitoringEvent>
    private lateinit var usbMonitoringCollectingJob: Job
    override val rcuFirmwareUpdate: SharedFlow<SoloAvatarEvent>
        get() = mutableRcuFirmwareUpdate

    /**
     * Order matters here. The first scan attaches a device that is already plugged in, because the
     * hot-plug callbacks set up afterward only report later changes. An exception from either step
     * is logged, counted as a registration error metric and turned into false.
     */
    override suspend fun register(): Boolean {
        return runCatching {
            checkForNortadorDevices()
            initializeMonitoringEventFlow()
            true
        }.getOrElse {
            logger.error("Unable to register USB library", it)
            Metric.instance().counterIncrement(
                name = MetricName.PLATFORM_ERROR_USB_REGISTRATION
            )
            false
        }
    }

    /**
     * These non-suspending views return only cached values and never query the device. They stay
     * null until a suspending getter or setDeviceStaticState has filled them.
     */
    override fun dongleSpecs(): DeviceSpecs? =
        deviceStaticState.get().dongleSpecs

    override fun remoteSpecs(): DeviceSpecs? =
        deviceStaticState.get().remoteSpecs

    override fun dongleMacAddress(): String? =
        deviceStaticState.get().dongleMac

    override fun remoteMacAddress(): String? =
        deviceStaticState.get().remoteMac

    /**
     * Cache-first: a cached value returns without touching USB. A null result from the device is
     * not stored, so the next call asks the device again. The new value is written into whichever
     * state object is current at that moment.
     */
    override suspend fun getDongleSpecs(): DeviceSpecs? {
        deviceStaticState.get().dongleSpecs?.let {
            return it
        }
        val specs = getDongleSpecsInternal()
        if (specs != null) {
            deviceStaticState.get().dongleSpecs = specs
        }
        return specs
    }

    /**
     * Same cache-then-device pattern as getDongleSpecs, applied to the remote's specs.
     */
    override suspend fun getRemoteSpecs(): DeviceSpecs? {
        deviceStaticState.get().remoteSpecs?.let {
            return it
        }
        val specs = getRemoteSpecsInternal()
        if (specs != null) {
            deviceStaticState.get().remoteSpecs = specs
        }
        return specs
    }

    /**
     * Same pattern for MAC addresses. The dongle read waits up to 300 ms for a reply and the
     * remote read up to 2000 ms.
     */
    override suspend fun getDongleMacAddress(): String? {
        deviceStaticState.get().dongleMac?.let {
            return it
        }
        val mac = getDongleMacAddressInternal()
        if (mac != null) {
            deviceStaticState.get().dongleMac = mac
        }
        return mac
    }

    override suspend fun getRemoteMacAddress(): String? {
        deviceStaticState.get().remoteMac?.let {
            return it
        }
        val mac = getRemoteMacAddressInternal()
        if (mac != null) {
            deviceStaticState.get().remoteMac = mac
        }
        return mac
    }

    /**
     * Returns at once with a Deferred while the work runs on the provider scope. The Deferred is
     * false when no device is tracked, when any step throws, or when the flash result is not a
     * success.
     */
    override suspend fun writeDeviceFirmware(
        deviceType: DeviceType,
        startUpdateCommand: String,
        firmwareFile: File,
        endCommand: String
    ): Deferred<Boolean> {
        return usbProviderScope.async {
            // Locking with the owner token is what makes executeOperation and monitoring events
            // back off for the whole update. This covers the listening phase and any forced
            // reconnect.
            deviceMutex.withLock(FIRMWARE_UPDATE_MUTEX_OWNER) {
                var succeeded = false
                // The device is read after the lock is taken. If a detach finished first, the
                // result is false and no event is emitted.
                val usbDevice = device.get() ?: return@withLock false
                try {
                    usbDevice.open()
                    usbDevice.claimInterface(APP_INTERFACE)
                    // InProgress is emitted here with no argument. Later progress events carry 25
                    // or 50 from parseUpdateResult.
                    mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateInProgress())
                    // bulkFirmwareFile runs in its own async on the same scope. await rethrows any
                    // failure here, so the catch below emits Failed.
                    bulkFirmwareFile(deviceType, startUpdateCommand, firmwareFile, endCommand, usbDevice).await()
                    succeeded = startListeningDeviceFlashProcess(deviceType, usbDevice)
                } catch (t: Throwable) {
                    logger.error("Unable to execute firmware update process: ", t)
                    mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateFailed)
                    Metric.instance().counterIncrement(
                        name = MetricName.PLATFORM_ERROR_USB_OPERATION
                    )
                } finally {
                    // releaseDevice does nothing when the device is already closed, so this call
                    // is harmless after the RCU path has released the device itself.
                    releaseDevice(usbDevice) // Releasing the device anyway (Success or Failed)
                }
                succeeded
            }
        }
    }

    /**
     * Streams the file in 64-byte chunks between the start and end commands on OUT_ENDPOINT. A
     * 2000 ms sleep after the start command and a 2000 ms delay after opening the file put about 4
     * s before the first chunk. After that, 10 ms follows each chunk and 200 ms follows end of
     * file.
     */
    private suspend fun bulkFirmwareFile(
        deviceType: DeviceType,
        startCommand: String,
        firmwareFile: File,
        endCommand: String,
        usbDevice: UsbDevice
    ): Deferred<Unit> {
        return usbProviderScope.async {
            logger.info { Strings.bulkFirmwareStart(deviceType) }
            usbDevice.transferOut(OUT_ENDPOINT, startCommand.toByteArray())
            // TimeUnit.sleep blocks the Dispatchers.Default thread here instead of suspending.
            TimeUnit.MILLISECONDS.sleep(DELAY_BEFORE_FIRMWARE_START_COMMAND)
            var bytesTemp = ByteArray(64) // Reading
            var count = 0

            BufferedInputStream(FileInputStream(firmwareFile), 8 * 1024).use { inputStream ->
                delay(DELAY_BEFORE_FIRMWARE_START_COMMAND)
                logger.info { Strings.bulkFirmwareLoopStart(deviceType) }
                while (true) {
                    // Example: a 130-byte file reads 64, 64 and then 2 bytes, and count ends at 3.
                    // The last chunk is trimmed to 2 bytes so that leftover bytes from the
                    // previous chunk are not sent.
                    val size = inputStream.read(bytesTemp)
                    // read returns -1 at end of file; a zero-length read is treated the same way.
                    if (size <= 0) {
                        delay(DELAY_BEFORE_FIRMWARE_END_COMMAND)
                        break
                    }
                    count++
                    if (size < 64) {
                        bytesTemp = bytesTemp.copyOfRange(0, size)
                    }
                    usbDevice.transferOut(OUT_ENDPOINT, bytesTemp)
                    delay(DELAY_BETWEEN_FIRMWARE_WRITES)
                }
                logger.info { Strings.bulkFirmwareLoopEnd(deviceType) }
            }
            usbDevice.transferOut(OUT_ENDPOINT, endCommand.toByteArray())
            logger.info { Strings.bulkFirmwareEnd(deviceType) }
        }
    }

    /**
     * Waits for the device's verdict after streaming. For a Dongle no reply is read: success means
     * the device reappeared after a forced detach and rescan. For an Rcu it polls IN_ENDPOINT and
     * forwards each parsed event until a final Success or Failed, two throwing reads in a row, or
     * the device closing. Other types return false without an event. A UsbException anywhere emits
     * Failed and forces a reconnect.
     */
    private suspend fun startListeningDeviceFlashProcess(deviceType: DeviceType, usbDevice: UsbDevice): Boolean {
        try {
            when (deviceType) {
                DeviceType.Dongle -> {
                    // The rescan runs while the firmware owner still holds deviceMutex. Hot-plug
                    // events that arrive during the 12500 ms wait are skipped, so the scan is what
                    // finds the device again.
                    val newUsbDevice = forceDeviceReconnect()
                    if (newUsbDevice != null) {
                        mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateSuccess)
                        return true
                    }
                    mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateFailed)
                }

                DeviceType.Rcu -> {
                    // retryCounter counts consecutive reads that throw, and a successful read
                    // resets it. Example: throw then throw reaches 2 and ends with Failed. Throw,
                    // reply, throw only reaches 1 and keeps polling.
                    var retryCounter = 0
                    val maxRetries = 2
                    while (usbDevice.isOpened) {
                        delay(DELAY_FIRMWARE_LISTENING_PROCESS)
                        val data: ByteArray = try {
                            // Each pass first waits 1000 ms and then blocks up to 210000 ms for a
                            // reply.
                            val bytes = usbDevice.transferIn(IN_ENDPOINT,210000) // Waiting to receive firmware update response
                            retryCounter = 0 // Reset counter in case of success
                            bytes
                        } catch (e: Throwable) {
                            retryCounter++
                            byteArrayOf()
                        }
                        // An empty reply that did not throw leaves retryCounter at 0, so the loop
                        // just polls again.
                        if (data.isEmpty()) {
                            if (retryCounter >= maxRetries) {
                                logger.error { Strings.flashRetryFailure(deviceType) }
                                mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateFailed)
                                return false
                            }
                            continue
                        }
                        // Replies that parseUpdateResult does not recognize map to null and are
                        // skipped without an event.
                        val flashEvent = parseUpdateResult(data) ?: continue
                        mutableRcuFirmwareUpdate.emit(flashEvent)
                        logger.info { Strings.flashEvent(deviceType, flashEvent) }
                        if (flashEvent == SoloAvatarEvent.RCUFirmwareUpdateSuccess ||
                            flashEvent == SoloAvatarEvent.RCUFirmwareUpdateFailed
                        ) {
                            logger.info { Strings.flashFinished(deviceType) }
                            // The device is closed before the 15000 ms wait that lets the remote
                            // reconnect.
                            releaseDevice(usbDevice)
                            delay(DELAY_TO_RECONNECT_REMOTE)
                            // Launched on the scope and not awaited. Its block first waits for
                            // writeDeviceFirmware to leave its lock, so the reads below pass
                            // executeOperation's firmware check. remoteSpecs is left null here, so
                            // setDeviceStaticState fetches it afterward.
                            triggerDeviceStaticStateUpdate {
                                // Waits until the firmware update has released the lock.
                                deviceMutex.withLock { }
                                deviceStaticState.set(
                                    DeviceStaticState(
                                        dongleSpecs = getDongleSpecsInternal(),
                                        dongleMac = getDongleMacAddressInternal(),
                                        remoteMac = getRemoteMacAddressInternal()
                                    )
                                )
                            }
                            // Only Success returns true. Failed goes through the same release and
                            // refresh and then returns false.
                            return flashEvent == SoloAvatarEvent.RCUFirmwareUpdateSuccess
                        }
                    }
                }

                else -> {}
            }
        } catch (exception: UsbException) {
            // Only UsbException lands here. Other throwables propagate to writeDeviceFirmware,
            // which emits Failed itself.
            logger.error { Strings.flashReconnect(deviceType) }
            mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateFailed)
            forceDeviceReconnect()
        }
        return false
    }

    /**
     * Returns the newly tracked device, or null when no Nortador device is present after the wait.
     * Detaching first empties device, so attachDevice accepts whatever the scan finds.
     */
    private suspend fun forceDeviceReconnect(): UsbDevice? {
        detachDevice()
        delay(usbDetectPeriod)
        return checkForNortadorDevices()
    }

    // Releases the app interface and closes the device when it is open
    private fun releaseDevice(usbDevice: UsbDevice) {
        // Checking isOpened makes repeated calls do nothing. The interface is released only if it
        // was claimed, so a failure between open and claim still closes the device.
        if (usbDevice.isOpened) {
            if (usbDevice.getInterface(APP_INTERFACE).isClaimed) {
                usbDevice.releaseInterface(APP_INTERFACE)
            }
            usbDevice.close()
            logger.info { Strings.releaseDevice }
        }
    }

    // Returns the status of the firmware update through the EP4 interface
    private fun parseUpdateResult(bytes: ByteArray): SoloAvatarEvent? {
        logger.info("${bytes.size} bytes received from Dongle or RCU update process.")
        if (bytes[0].toInt().toChar() == 'O' &&
            bytes[1].toInt().toChar() == 'T' &&
            bytes[2].toInt().toChar() == 'A'
        ) {
            if (bytes[3].toInt() == 0x11) {
                logger.info("Dongle Firmware Update was successful!")
                return SoloAvatarEvent.RCUFirmwareUpdateSuccess // Dongle update successful
            } else if (bytes[3].toInt() == 0x22) {
                logger.info("Dongle OTA Failed,Reason:CRC wrong!")
                return SoloAvatarEvent.RCUFirmwareUpdateFailed // CRC error
            } else if (bytes[3].toInt() == 0x33) {
                logger.info("Dongle OTA Failed,Reason:data send stop!")
                return SoloAvatarEvent.RCUFirmwareUpdateFailed
            } else if (bytes[3].toInt().toChar() == 'R' &&
                bytes[4].toInt().toChar() == 'C' &&
                bytes[5].toInt().toChar() == 'U'
            ) {
                if (bytes[6].toInt() == 0x11) {
                    logger.info("bin_RCU transfer Success!")
                    return SoloAvatarEvent.RCUFirmwareUpdateInProgress(25)
                } else if (bytes[6].toInt() == 0x22) {
                    logger.info("bin_RCU transfer Failed,Reason:CRC wrong!")
                    return SoloAvatarEvent.RCUFirmwareUpdateFailed
                } else if (bytes[6].toInt() == 0x33) {
                    logger.info("bin_RCU transfer Failed,Reason:data send stop!")
                    return SoloAvatarEvent.RCUFirmwareUpdateFailed
                } else if (bytes[6].toInt() == 0x44) {
                    logger.info("RCU packet transfer start!")
                    logger.info("Please wait 90 seconds for transfer from dongle to RCU to complete.")
                    return SoloAvatarEvent.RCUFirmwareUpdateInProgress(50)
                } else if (bytes[6].toInt().toChar() == 'R' &&
                    bytes[7].toInt().toChar() == 'E' &&
                    bytes[8].toInt().toChar() == 'S'
                ) {
                    if (bytes[9].toInt() == 0x66) {
                        logger.info("OTA RCU Success! Please wait 10 seconds for RCU to reconnect.")
                        return SoloAvatarEvent.RCUFirmwareUpdateSuccess
                    } else if (bytes[9].toInt() == 0x01) {
                        logger.info("OTA RCU fail,reason:CRC error!\n")
                        return SoloAvatarEvent.RCUFirmwareUpdateFailed
                    } else if (bytes[9].toInt() == 0x02) {
                        logger.info("OTA RCU fail,reason:OPCODE error!")
                        return SoloAvatarEvent.RCUFirmwareUpdateFailed
                    } else if (bytes[9].toInt() == 0x03) {
                        logger.info("OTA RCU fail,reason:STATE error!")
                        return SoloAvatarEvent.RCUFirmwareUpdateFailed
                    }
                }
            }
        }
        return null
    }

    /**
     * Fire-and-forget on the provider scope. The reply is read and thrown away; the lambda returns
     * true whenever neither transfer throws.
     */
    override fun buzzRemote() {
        val buzzRemoteOperation: (UsbDevice) -> Boolean = { usbDevice ->
            usbDevice.transferOut(OUT_ENDPOINT, BUZZ_ON_COMMAND.toByteArray())
            usbDevice.transferIn(IN_ENDPOINT, 200)
            true
        }
        usbProviderScope.launch {
            runCatching {
                val didBuzzOperationSucceed = executeOperation(false, buzzRemoteOperation)
                // Reinstalling the driver and retrying once when the buzz failed
                if (didBuzzOperationSucceed == false) {
                    // install is passed an empty callback, and the result of the retry is not
                    // checked.
                    usbDriverInstaller.install { }
                    delay(DELAY_TO_RETRY_BUZZ)
                    executeOperation(false, buzzRemoteOperation)
                }
            }.onFailure { ex ->
                logger.error(ex) { Strings.buzzRemoteFailure }
            }
        }
    }

    /**
     * Maps executeOperation's outcomes. null gives NotFound: no tracked device, an update in
     * progress, or an exception escaping runCatching. true needs a reply of exactly the three
     * bytes OK!. false covers any other reply, and also a transfer that throws, since false is the
     * fallback.
     */
    override suspend fun verifyRemote(): RemoteStatus {
        val verifyRemoteOperation: (UsbDevice) -> Boolean = { usbDevice ->
            usbDevice.transferOut(OUT_ENDPOINT, NO_OP_COMMAND.toByteArray())
            val dataIn = usbDevice.transferIn(IN_ENDPOINT, 200)
            dataIn.size == 3 && dataIn[0].toInt().toChar() == 'O' &&
                    dataIn[1].toInt().toChar() == 'K' &&
                    dataIn[2].toInt().toChar() == '!'
        }

        // Runs in the provider scope's context, which puts the exchange on Dispatchers.Default.
        return withContext(usbProviderScope.coroutineContext) {
            val remoteVerificationResult: Boolean? = runCatching {
                executeOperation(false, verifyRemoteOperation)
            }.onFailure {
                logger.error(it) { Strings.verifyRemoteFailure }
            }.getOrNull()

            when (remoteVerificationResult) {
                null -> RemoteStatus.NotFound
                true -> RemoteStatus.Working
                false -> RemoteStatus.NotWorking
            }
        }
    }

    /**
     * Launches without waiting. before runs first, and then setDeviceStaticState fills any cache
     * fields that are still null.
     */
    private fun triggerDeviceStaticStateUpdate(before: suspend () -> Unit) {
        usbProviderScope.launch {
            before()
            setDeviceStaticState()
        }
    }

    /**
     * Fills only null fields, so cached values are not read again. Returns true when there is no
     * device. Otherwise it returns whether dongle specs, dongle MAC and remote specs are all
     * present; remoteMac is fetched but does not affect the result.
     */
    private suspend fun setDeviceStaticState(): Boolean {
        if (device.get() == null) {
            return true // We can't get the static state when there is no attached USB device
        }
        val currentState = deviceStaticState.get()
        if (currentState.dongleSpecs == null) {
            currentState.dongleSpecs = getDongleSpecsInternal()
        }
        if (currentState.dongleMac == null) {
            currentState.dongleMac = getDongleMacAddressInternal()
        }
        if (currentState.remoteSpecs == null) {
            currentState.remoteSpecs = getRemoteSpecsInternal()
        }
        if (currentState.remoteMac == null) {
            currentState.remoteMac = getRemoteMacAddressInternal()
        }
        return currentState.dongleSpecs != null &&
                currentState.dongleMac != null &&
                currentState.remoteSpecs != null
    }

    /**
     * Sends the version command and waits up to 1000 ms; a failed receive counts as an empty
     * reply. The reply needs at least 7 bytes. Byte 4 is the firmware version and bytes 5 and 6
     * the hardware version, all printed as signed byte values. Example: bytes 4 to 6 of 3, 1, 2
     * give firmware 3 and hardware 1.2.
     */
    private suspend fun getDongleSpecsInternal(): DeviceSpecs? {
        logger.info { Strings.dongleSpecsRequest }
        val getVersionOperation: (UsbDevice) -> DeviceSpecs? = { usbDevice ->
            usbDevice.transferOut(OUT_ENDPOINT, GET_DONGLE_VERSION_COMMAND.toByteArray())
            val byteArray = runCatching { usbDevice.transferIn(IN_ENDPOINT,1000) }.getOrNull()
            var mediumByteArray = byteArrayOf()
            if (byteArray != null) {
                mediumByteArray = byteArray
            }
            val stringVersion = mediumByteArray
            if (stringVersion.size >= 7) {

                val firmwareVersion = "${stringVersion[4]}"
                val hardwareVersion = "${stringVersion[5]}.${stringVersion[6]}"
                DeviceSpecs(
                    HardwareVersion(hardwareVersion),
                    FirmwareVersion(firmwareVersion)
                )
            } else {
                logger.error { Strings.dongleVersionError }
                null
            }
        }
        // Null fallback: a throw, no device or an update in progress all give null, which callers
        // do not cache.
        return executeOperation(null, getVersionOperation)
    }

    /**
     * Makes two separate exchanges, each waiting up to 2500 ms. Firmware needs 8 bytes and joins
     * bytes 4 to 7 as unsigned values; hardware needs 6 bytes and joins bytes 4 and 5. Example:
     * firmware bytes 1, 2, 0, -56 give 1.2.0.200. Specs are built only when both reads succeed.
     */
    private suspend fun getRemoteSpecsInternal(): DeviceSpecs? {
        logger.info { Strings.remoteSpecsRequest }
        val getFirmwareVersionOperation: (UsbDevice) -> String? = { usbDevice ->
            usbDevice.transferOut(OUT_ENDPOINT, GET_RCU_FW_VERSION_COMMAND.toByteArray())
            val byteArray = runCatching { usbDevice.transferIn(IN_ENDPOINT,2500) }.getOrNull()
            var mediumByteArray = byteArrayOf()
            if (byteArray != null) {
                mediumByteArray = byteArray
            }
            val stringVersion = mediumByteArray
            if (stringVersion.size >= 8) {
                "${stringVersion[4].toPositiveInt()}.${stringVersion[5].toPositiveInt()}" +
                        ".${stringVersion[6].toPositiveInt()}.${stringVersion[7].toPositiveInt()}"
            } else {
                logger.error { Strings.remoteFirmwareError }
                null
            }
        }
        val getHardwareVersionOperation: (UsbDevice) -> String? = { usbDevice ->
            usbDevice.transferOut(OUT_ENDPOINT, GET_RCU_HW_VERSION_COMMAND.toByteArray())
            val byteArray = runCatching { usbDevice.transferIn(IN_ENDPOINT,2500) }.getOrNull()
            var mediumByteArray = byteArrayOf()
            if (byteArray != null) {
                mediumByteArray = byteArray
            }

            val stringVersion = mediumByteArray
            if (stringVersion.size >= 6) {
                "${stringVersion[4].toPositiveInt()}.${stringVersion[5].toPositiveInt()}"
            } else {
                logger.error { Strings.remoteHardwareError }
                null
            }
        }
        // Each executeOperation takes and releases the lock on its own, so another exchange can
        // run between these two reads.
        val firmwareVersion = executeOperation(null, getFirmwareVersionOperation)
        val hardwareVersion = executeOperation(null, getHardwareVersionOperation)
        return if (firmwareVersion != null && hardwareVersion != null) {
            logger.info { Strings.remoteSpecs(hardwareVersion, firmwareVersion) }
            DeviceSpecs(HardwareVersion(hardwareVersion), FirmwareVersion(firmwareVersion))
        } else {
            null
        }
    }

    /**
     * Shared by the dongle and remote MAC reads, which differ only in command and timeout. There
     * is no length check on the reply. A receive that throws yields null, and null is not logged
     * as found.
     */
    private suspend fun getElementMacAddress(command: String, element: String, timeout: Int): String? {
        // both the Dongle and the Remote have a 'getElementMacAddress' process
        logger.info { Strings.elementMacRequest(element) }
        val getMacAddressOperation: (UsbDevice) -> String? = { usbDevice ->
            usbDevice.transferOut(OUT_ENDPOINT, command.toByteArray())
            val macAddress = try {
                val byteArray = usbDevice.transferIn(IN_ENDPOINT,timeout)
                var mediumByteArray = byteArrayOf()
                if (byteArray != null) {
                    mediumByteArray = byteArray
                }
                // Each byte becomes two uppercase hex digits joined by colons. Example: bytes
                // 0x0A, -1, 0x3C give 0A:FF:3C.
                mediumByteArray.map { it.toPositiveInt() }.joinToString(":") {
                    Integer.toHexString(it).uppercase().padStart(2, '0')
                }
            } catch (e: Throwable) {
                null
            }
            macAddress
        }
        val macAddress = executeOperation(null, getMacAddressOperation)
        if (macAddress != null) {
            logger.info { Strings.elementMacFound(element, macAddress) }
            return macAddress
        }
        return null
    }

    private suspend fun getDongleMacAddressInternal(): String? {
        return getElementMacAddress(command = GET_DONGLE_MAC_ADDRESS_COMMAND,element = "dongle",timeout = 300)
    }

    private suspend fun getRemoteMacAddressInternal(): String? {
        return getElementMacAddress(command = GET_RCU_MAC_ADDRESS_COMMAND, element = "remote",timeout = 2000)
    }

    /**
     * Waits up to 3000 ms for a reply. It needs at least 6 bytes but uses only byte 4, read
     * unsigned, so 0xFF gives 255 and is not limited to a percentage range. Returns null on a
     * short reply, no device, an update in progress or a throw.
     */
    override suspend fun getRemoteBatteryLevel(): Int? {
        logger.info { Strings.batteryRequest }
        val getRemoteBatteryLevelOperation: (UsbDevice) -> Int? = { usbDevice ->
            usbDevice.transferOut(OUT_ENDPOINT, GET_RCU_BATTERY_LEVEL_COMMAND.toByteArray())
            val byteArray = runCatching { usbDevice.transferIn(IN_ENDPOINT,3000) }.getOrNull()
            var mediumByteArray = byteArrayOf()
            if (byteArray != null) {
                mediumByteArray = byteArray
            }

            val batteryByte = mediumByteArray
            if (batteryByte.size >= 6) { // Getting the battery percentage from the response
                batteryByte[4].toPositiveInt()
            } else {
                logger.error { Strings.remoteBatteryError }
                null
            }
        }
        val batteryLevel = executeOperation(null, getRemoteBatteryLevelOperation)
        if (batteryLevel != null) {
            logger.info { Strings.batteryLevel(batteryLevel) }
            return batteryLevel
        }
        return null
    }

    /**
     * Scans the bus directly rather than using the tracked device, and returns the first device
     * the registry reports as a solo dongle. Enumeration errors are logged and give null.
     */
    override fun getAttachedDongle(): UsbDevice? {
        try {
            val devices = Usb.getDevices()
            for (descriptor in devices) {
                if (nortadorDeviceRegistry.isSoloDongle(descriptor.vendorId, descriptor.productId)) {
                    return descriptor
                }
            }
        } catch (e: Exception) {
            logger.error { Strings.attachedDongleError(e) }
        }
        return null
    }

    /**
     * Checks only the tracked device. Matching ids are not enough: the app interface must also be
     * claimable right now.
     */
    override suspend fun isDongleInstalled(vendorId: Int, productId: Int): Boolean {
        val attachedDevice = device.get()

        return attachedDevice?.let {
            it.vendorId == vendorId && it.productId == productId && checkIfInterfaceClaimable()
        } ?: false
    }

    /**
     * executeOperation claims APP_INTERFACE, which is 4, before the lambda runs, so the lambda
     * sees true whenever that claim succeeded. With no device, an update in progress, or a failed
     * open or claim, the lambda never runs and the result stays false.
     */
    private suspend fun checkIfInterfaceClaimable(): Boolean {
        var interfaceClaimable = false

        executeOperation<Unit>(null) {
            interfaceClaimable = it.getInterface(4).isClaimed
        }

        return interfaceClaimable
    }

    /**
     * callbackFlow bridges the USB library's connect and disconnect callbacks. trySend drops an
     * event rather than suspend when the channel buffer is full. awaitClose keeps the flow open
     * until the collector is cancelled.
     */
    private fun initializeMonitoringEventFlow() {
        usbMonitoringFlow = callbackFlow {
            Usb.setOnDeviceConnected { trySend(USBMonitoringEvent(it, true)) }
            Usb.setOnDeviceDisconnected { trySend(USBMonitoringEvent(it, false)) }
            awaitClose()
        }
        // The collector handles events one at a time, in arrival order.
        usbMonitoringCollectingJob = usbProviderScope.launch {
            usbMonitoringFlow.collect { processMonitoringEvent(it) }
        }
    }

    internal suspend fun processMonitoringEvent(event: USBMonitoringEvent) {
        // Tags every log line with the stored device id. Events for non-Nortador devices are
        // ignored. Any Nortador disconnect detaches the current device, even if it is a different
        // one. Events during a firmware update are skipped.
        withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
            // Failures in attach or detach, including those from peerIdProvider, are logged and
            // counted instead of ending the collector.
            runCatching {
                // getDeviceLock skips the block while a firmware update owns the mutex, so such
                // events are lost rather than deferred.
                getDeviceLock {
                    if (isNortadorDescriptor(event.device)) {
                        if (event.isAttach) {
                            attachDevice(event.device)
                        } else {
                            detachDevice()
                        }
                    }
                }
            }.onFailure {
                logger.error("Unable to execute USB monitoring operation ", it)
                Metric.instance().counterIncrement(
                    name = MetricName.PLATFORM_ERROR_USB_MONITORING
                )
            }
        }
    }

    /**
     * Called at registration and after a forced reconnect. Returns the tracked device afterward,
     * which remains the earlier one if a device was already set.
     */
    private fun checkForNortadorDevices(): UsbDevice? {
        val devices = Usb.getDevices()
        // The first Nortador device is attached. attachDevice returns Unit, so detachDevice runs
        // only when none is found.
        devices.firstOrNull {
            isNortadorDescriptor(it)
        }?.let {
            attachDevice(it) // Attaching a Primary Nortador device
        } ?: detachDevice() // Detaching when there are no Nortador devices anymore
        return device.get()
    }

    private fun isNortadorDescriptor(usbDevice: UsbDevice): Boolean {
        return nortadorDeviceRegistry.isNortadorDevice(usbDevice.vendorId, usbDevice.productId)
    }

    /**
     * Ignores newDevice when a device is already tracked. Otherwise it stores the device,
     * registers its serial number as a new peer, then launches a static-state fill with nothing to
     * wait for.
     */
    private fun attachDevice(newDevice: UsbDevice) {
        device.get()?.let {
            logger.debug { Strings.attachAlready(newDevice) }
        } ?: run {
            device.set(newDevice)
            logger.info { Strings.attachLog(newDevice) }
            val serialNumber = newDevice.serialNumber
            peerIdProvider.attachNewPeer(serialNumber)
            triggerDeviceStaticStateUpdate { }
        }
    }

    /**
     * Clears the peer, the cache and the device only if a device was tracked. The cache is
     * replaced with a fresh object, not cleared field by field.
     */
    private fun detachDevice() {
        device.get()?.let {
            logger.info { Strings.detachLog }
            peerIdProvider.detachPeer()
            deviceStaticState.set(DeviceStaticState())
            device.set(null)
        } ?: logger.debug { Strings.detachNoDeviceLog }
    }

    /**
     * holdsLock compares the owner token, so this is true only while writeDeviceFirmware holds the
     * lock, not during ordinary operation locks.
     */
    private fun isUpdatingDeviceFirmware(): Boolean {
        return deviceMutex.holdsLock(FIRMWARE_UPDATE_MUTEX_OWNER).also {
            if (it) {
                logger.info { Strings.firmwareUpdateLockLog }
            }
        }
    }

    /**
     * Used for monitoring events. It returns immediately during a firmware update; otherwise it
     * waits for any running operation to finish first.
     */
    private suspend fun getDeviceLock(callback: () -> Unit) {
        if (isUpdatingDeviceFirmware()) {
            return
        }
        deviceMutex.withLock {
            callback()
        }
    }

    /**
     * Example: byte -1 gives 255, and byte 0x7F stays 127.
     */
    private fun Byte.toPositiveInt(): Int {
        return toInt().and(0xff)
    }

    /**
     * The single path for device exchanges. It returns null during a firmware update or with no
     * tracked device, the operation's result on success, and fallBackValue when open, claim or the
     * operation throws. The device is released in finally, so each call starts from a closed
     * device.
     */
    private suspend fun <T> executeOperation(fallBackValue: T? = null, operation: (device: UsbDevice) -> T): T? {
        if (isUpdatingDeviceFirmware()) {
            return null
        }
        return deviceMutex.withLock {
            val usbDevice = device.get() ?: return@withLock null
            try {
                usbDevice.open()
                usbDevice.claimInterface(APP_INTERFACE)
                operation(usbDevice)
            } catch (t: Throwable) {
                logger.error("Unable to execute USB operation ", t)
                Metric.instance().counterIncrement(
                    name = MetricName.PLATFORM_ERROR_USB_OPERATION
                )
                fallBackValue
            } finally {
                releaseDevice(usbDevice)
            }
        }
    }

    /**
     * Every exchange shares these endpoint and interface numbers. Commands are sent as the bytes
     * of these strings, and delays are in milliseconds.
     */
    companion object {
        const val OUT_ENDPOINT = 5
        const val IN_ENDPOINT = 4
        const val APP_INTERFACE = 4
        const val DELAY_TO_RETRY_BUZZ = 850L
        const val BUZZ_ON_COMMAND = "BuzzONcmd"
        const val NO_OP_COMMAND = "noop"
        const val GET_DONGLE_VERSION_COMMAND = "VERcmd"
        const val GET_RCU_FW_VERSION_COMMAND = "RCUFWVERcmd"
        const val GET_RCU_HW_VERSION_COMMAND = "RCUHWVERcmd"
        const val GET_DONGLE_MAC_ADDRESS_COMMAND = "MACcmd"
        const val GET_RCU_MAC_ADDRESS_COMMAND = "RCUMACcmd"
        const val GET_RCU_BATTERY_LEVEL_COMMAND = "RCUBLcmd"

        /**
         * Wait after an RCU flash ends, before the cache refresh is launched.
         */
        const val DELAY_TO_RECONNECT_REMOTE = 15000L

        // To make sure that no other devices operations occur during firmware process (eg.: version fetch)
        const val FIRMWARE_UPDATE_MUTEX_OWNER = "FIRMWARE_UPDATE_MUTEX_OWNER"
        /**
         * Applied twice before the first chunk: once as a thread sleep and once as a coroutine
         * delay.
         */
        const val DELAY_BEFORE_FIRMWARE_START_COMMAND = 2000L
        const val DELAY_BEFORE_FIRMWARE_END_COMMAND = 200L
        const val DELAY_BETWEEN_FIRMWARE_WRITES = 10L
        const val DELAY_FIRMWARE_LISTENING_PROCESS = 1000L
    }

    /**
     * isAttach is true for connect callbacks and false for disconnect ones.
     */
    data class USBMonitoringEvent(val device: UsbDevice, val isAttach: Boolean)

    // Cached dongle and remote data, null until read from the device
    data class DeviceStaticState(
        var dongleSpecs: DeviceSpecs? = null,
        var dongleMac: String? = null,
        var remoteSpecs: DeviceSpecs? = null,
        var remoteMac: String? = null,
    )
}
