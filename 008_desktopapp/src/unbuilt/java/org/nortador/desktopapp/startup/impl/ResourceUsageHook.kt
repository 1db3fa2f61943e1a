/*
 * Samples JVM heap, process memory and host memory on each scheduled run and publishes them as
 * gauges, and logs hardware identity once at construction. The init block reads the heap snapshot
 * and the OSHI hardware, OS and process handles, then configureAndGetStaticMetrics hands
 * gaugeValue the same AtomicReference objects that updateValues later overwrites, so each
 * internalExecute run changes the published values without registering anything again. Any
 * exception during setup or collection sets enableMetrics to false, and from then on
 * internalExecute does nothing. Sound cards are logged and counted only when their list differs
 * from the previous sample.
 */
package org.nortador.desktopapp.startup.impl

import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage
import java.util.concurrent.atomic.AtomicReference
import oshi.SystemInfo
import oshi.hardware.HardwareAbstractionLayer
import oshi.hardware.SoundCard
import oshi.software.os.OSProcess
import oshi.software.os.OperatingSystem
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.startup.Hook

/**
 * Log and metrics for system resources and jvm resource usage
 * Get low level hardware information
 *
 * Collects:
 *    - HeapUsage
 *    - Native Memory
 */
class ResourceUsageHook(scheduleInMs: Long) : Hook(scheduleInMs) {

    private val metricInstance = Metric.instance()
    /**
     * Becomes true only after every handle in init is obtained; once set back to false nothing in
     * this class re-enables it.
     */
    private var enableMetrics: Boolean = false

    /**
     * Stays null if the first MXBean read fails, because updateValues only refreshes it when it is
     * already non-null.
     */
    private var memoryUsage: MemoryUsage? = null
    /**
     * If SystemInfo throws, these stay unassigned, but enableMetrics is then false, so no code
     * that reads them runs.
     */
    private lateinit var hardware: HardwareAbstractionLayer
    private lateinit var os: OperatingSystem
    private var process: OSProcess? = null
    /**
     * Values are in mebibytes, written by updateValues and read through the registered gauges.
     */
    private val heapUsedInMB = AtomicReference(0.0)
    private val heapFreeInMB = AtomicReference(0.0)
    private val nativeMemory = AtomicReference(0.0)
    private val virtualMemory = AtomicReference(0.0)

    /**
     * Host-wide figures from OSHI, unlike the per-process values above.
     */
    private val hardwareVirtualMaxMemory = AtomicReference(0.0)
    private val hardwareVirtualInUseMemory = AtomicReference(0.0)
    private val freeMemory = AtomicReference(0.0)

    /**
     * Starts empty, so the first sample that finds any sound card logs and counts all of them.
     */
    private var soundCards: List<SoundCard> = listOf()

    init {
        try {
            memoryUsage = ManagementFactory.getMemoryMXBean().heapMemoryUsage
            val si = SystemInfo()
            hardware = si.hardware
            os = si.operatingSystem
            process = os.currentProcess
            enableMetrics = true
        } catch (ex: Exception) {
            metricInstance.counterIncrement(MetricName.RESOURCE_HOOK_INIT_ERROR)
            logger.error(ex) { "Failed to initialize resource usage hook" }
        }

        // A separate try so that a failure while reading static hardware data also disables
        // periodic collection.
        if (enableMetrics) {
            try {
                configureAndGetStaticMetrics()
            } catch (ex: Exception) {
                enableMetrics = false
                metricInstance.counterIncrement(MetricName.RESOURCE_HOOK_INIT_ERROR)
                logger.error(ex) { "Failed to configure static resource metrics" }
            }
        }
    }

    private fun configureAndGetStaticMetrics() {

        // Runs first so the live gauges start with real values and the initial sound card list is
        // logged once.
        updateValues()

        memoryUsage?.let {
            // These get fresh AtomicReferences that nothing updates, so max and committed stay at
            // their construction-time values; a max of -1 (undefined) shows as about -0.00000095.
            metricInstance.gaugeValue(MetricName.MEMORY_JVM_MAX, AtomicReference(formatSize(it.max)))
            metricInstance.gaugeValue(MetricName.MEMORY_JVM_COMMITTED, AtomicReference(formatSize(it.committed)))
        } ?: logger.error { "JVM heap memory usage not available" }

        // Total physical memory is sampled once and never refreshed.
        metricInstance.gaugeValue(MetricName.HW_TOTAL_MEMORY, AtomicReference(formatSize(hardware.memory.total)))
        metricInstance.gaugeValue(MetricName.HW_VIRTUAL_MEMORY_MAX, hardwareVirtualMaxMemory)
        metricInstance.gaugeValue(MetricName.HW_VIRTUAL_MEMORY_IN_USE, hardwareVirtualInUseMemory)
        metricInstance.gaugeValue(MetricName.HW_AVAILABLE_MEMORY, freeMemory)

        val cpuName = hardware.processor.processorIdentifier.name
        val cpuIdentifier = hardware.processor.processorIdentifier.processorID
        val cpuStepping = hardware.processor.processorIdentifier.stepping
        val cpuFamily = hardware.processor.processorIdentifier.family
        val cpuMicroarchitecture = hardware.processor.processorIdentifier.microarchitecture
        logger.info {
            "Processor: name=$cpuName, id=$cpuIdentifier, stepping=$cpuStepping, " +
                "family=$cpuFamily, microarchitecture=$cpuMicroarchitecture"
        }

        val cModel = hardware.computerSystem.model
        val cManufacturer = hardware.computerSystem.manufacturer
        val cSerialNumber = hardware.computerSystem.serialNumber
        val baseboardManufacturer = hardware.computerSystem.baseboard.manufacturer
        val baseboardModel = hardware.computerSystem.baseboard.model
        val baseboardVersion = hardware.computerSystem.baseboard.version
        val baseboardSerialNumber = hardware.computerSystem.baseboard.serialNumber
        val firmwareName = hardware.computerSystem.firmware.name
        val firmwareVersion = hardware.computerSystem.firmware.version
        val firmwareManufacturer = hardware.computerSystem.firmware.manufacturer
        val firmwareDescription = hardware.computerSystem.firmware.description
        val firmwareReleaseDate = hardware.computerSystem.firmware.releaseDate

        // Serial numbers are only logged; the counter label carries just model and manufacturer.
        metricInstance.counterIncrement(MetricName.HW_SYSTEM, listOf("model - manufacturer" to "$cModel - $cManufacturer"))
        logger.info { "System: model=$cModel, manufacturer=$cManufacturer, serialNumber=$cSerialNumber" }
        logger.info {
            "Motherboard: model=$baseboardModel, manufacturer=$baseboardManufacturer, " +
                "version=$baseboardVersion, serialNumber=$baseboardSerialNumber"
        }
        logger.info {
            "Firmware: name=$firmwareName, version=$firmwareVersion, manufacturer=$firmwareManufacturer, " +
                "description=$firmwareDescription, releaseDate=$firmwareReleaseDate"
        }

        metricInstance.gaugeValue(MetricName.MEMORY_JVM_USAGE, heapUsedInMB)
        metricInstance.gaugeValue(MetricName.MEMORY_JVM_FREE, heapFreeInMB)
        metricInstance.gaugeValue(MetricName.MEMORY_NATIVE_ALLOCATED, nativeMemory)
        metricInstance.gaugeValue(MetricName.MEMORY_NATIVE_VIRTUAL, virtualMemory)
    }

    override suspend fun internalExecute() {

        if (enableMetrics) {
            try {
                updateValues()
            } catch (ex: Exception) {
                // A single failure stops collection for the rest of this hook's life and leaves
                // the gauges at their last values.
                enableMetrics = false
                metricInstance.counterIncrement(MetricName.RESOURCE_HOOK_COLLECT_ERROR)
                logger.error(ex) { "Failed to collect resource usage metrics" }
            }
        }
    }

    private fun updateValues() {
        // MemoryUsage is an immutable snapshot, so take a fresh one on every update
        if (memoryUsage != null) memoryUsage = ManagementFactory.getMemoryMXBean().heapMemoryUsage
        memoryUsage?.let {
            val usedHeap = it.used
            val committedHeap = it.committed

            // Free means committed minus used, not max minus used: committed 512 MiB and used 300
            // MiB give 212.0.
            heapFreeInMB.set(formatSize(committedHeap - usedHeap))
            heapUsedInMB.set(formatSize(usedHeap))
        } ?: logger.error { "Heap memory usage not available" }

        process?.let {
            // Refreshes the OSHI process snapshot; the sizes read below come from that snapshot.
            it.updateAttributes()
            // Resident set size is the physical memory the process holds; virtualSize is its
            // reserved address space.
            nativeMemory.set(formatSize(it.residentSetSize))
            virtualMemory.set(formatSize(it.virtualSize))
        } ?: logger.error { "Current process information not available" }

        freeMemory.set(formatSize(hardware.memory.available))
        hardwareVirtualMaxMemory.set(formatSize(hardware.memory.virtualMemory.virtualMax))
        hardwareVirtualInUseMemory.set(formatSize(hardware.memory.virtualMemory.virtualInUse))
        // hardware.soundCards is queried again for the loop and the assignment below.
        if (checkChange(soundCards, hardware.soundCards)) {
            hardware.soundCards.forEach {
                metricInstance.counterIncrement(MetricName.HW_SOUNDCARD, listOf("name" to it.name))
                logger.info { "Sound card: name=${it.name}, driverVersion=${it.driverVersion}, codec=${it.codec}" }
            }
        }
        // Stored on every call so the next comparison is against the latest list.
        soundCards = hardware.soundCards
    }

    /**
     * Compares position by position on name, driverVersion and codec, so the same cards in another
     * order count as a change: [A, B] against [B, A] returns true at index 0.
     */
    private fun checkChange(prevSoundCards: List<SoundCard>, currentSoundCards: List<SoundCard>): Boolean {
        if (prevSoundCards.size != currentSoundCards.size) return true
        repeat(prevSoundCards.size) { index ->
            if (prevSoundCards[index].name != currentSoundCards[index].name ||
                prevSoundCards[index].driverVersion != currentSoundCards[index].driverVersion ||
                prevSoundCards[index].codec != currentSoundCards[index].codec
            ) {
                // repeat is inline, so this return leaves checkChange itself, not just the lambda.
                return true
            }
        }
        return false
    }

    private fun formatSize(size: Long): Double {
        // Converts bytes to mebibytes: 1,572,864 bytes gives 1.5.
        return (size / (1024.0 * 1024.0))
    }
}
