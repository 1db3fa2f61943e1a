/*
 * Gathers JVM heap, process and host memory figures plus hardware identity details and publishes
 * them through the shared Metric instance as gauges and labelled counters. Construction probes the
 * JVM memory bean and OSHI's SystemInfo, then runs one full collection; if either step throws,
 * collection is switched off for good. Gauges are registered once with AtomicReference holders,
 * and each periodic internalExecute only overwrites those holders through updateValues, so the
 * registered gauges expose the latest readings. Total memory, OS version, processor and system
 * details are reported once, while sound cards are reported again whenever their list changes.
 * Sizes are reported in MB.
 */
package org.nortador.desktopapp.startup.impl

import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage
import java.util.concurrent.atomic.AtomicReference

import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.startup.Hook

import oshi.SystemInfo
import oshi.hardware.HardwareAbstractionLayer
import oshi.hardware.SoundCard
import oshi.software.os.OSProcess
import oshi.software.os.OperatingSystem

/**
 *  A Hook that runs periodically in the background to collect resource usage information from
 *  the JVM and the host machine, so that it can be exported as metrics.
 *
 *  @constructor creates a hook that will collect metrics immediately and will schedule a periodic metric collection
 *  with interval specified in milliseconds by [scheduleInMs].
 */
class ResourceUsageHook(scheduleInMs: Long) : Hook(scheduleInMs = scheduleInMs) {

  private val metricInstance = Metric.instance()
  /**
   * Gate for all collection; it becomes true only in init and turns false after any failed
   * collection.
   */
  private var enableMetrics = false
  /**
   * Heap snapshot; when null, heap figures are skipped and updateValues does not try to fetch new
   * ones.
   */
  private var memoryUsage: MemoryUsage? = null
  private lateinit var hardware: HardwareAbstractionLayer
  private lateinit var os: OperatingSystem
  private var process: OSProcess? = null
  /**
   * These holder objects are handed to gaugeValue and later changed in place with set, so they
   * must never be reassigned.
   */
  private val heapUsedInMB = AtomicReference<Double>(0.0)
  private val heapFreeInMB = AtomicReference<Double>(0.0)
  private val nativeMemory = AtomicReference<Double>(0.0)
  private val virtualMemory = AtomicReference<Double>(0.0)
  private val hardwareVirtualMaxMemory = AtomicReference<Double>(0.0)
  private val hardwareVirtualInUseMemory = AtomicReference<Double>(0.0)
  private val freeMemory = AtomicReference<Double>(0.0)
  /**
   * Last sound card list seen; it starts empty, so the first collection reports any cards present.
   */
  private var soundCards = listOf<SoundCard>()

  init {
    try {
      memoryUsage = ManagementFactory.getMemoryMXBean().heapMemoryUsage
      val si = SystemInfo()
      hardware = si.hardware
      os = si.operatingSystem
      process = os.currentProcess
      // Reached only if every probe above succeeded, so any exception leaves collection disabled.
      enableMetrics = true
    } catch (ex: Exception) {
      metricInstance.counterIncrement(MetricName.RESOURCE_HOOK_INIT_ERROR)
      logger.error(ex) { "Error initializing ResourceUsageHook, disabling collection" }
    }
    if (enableMetrics) {
      try {
        configureAndGetStaticMetrics()
      } catch (ex: Exception) {
        enableMetrics = false
        metricInstance.counterIncrement(MetricName.RESOURCE_HOOK_INIT_ERROR)
        logger.error(ex) { "Error collecting initial metrics during initialization of ResourceUsageHook, disabling collection" }
      }
    }
  }

  private fun configureAndGetStaticMetrics() {
    // Runs first so the holders contain real readings before they are registered, and so the first
    // sound card report happens here.
    updateValues()
    memoryUsage?.run {
      // Max and committed come from the snapshot just refreshed and are wrapped in new holders
      // that nothing updates, so these gauges keep their construction-time values.
      metricInstance.gaugeValue(MetricName.MEMORY_JVM_MAX, AtomicReference(formatSize(max)))
      metricInstance.gaugeValue(MetricName.MEMORY_JVM_COMMITTED, AtomicReference(formatSize(committed)))
    } ?: run {
      logger.error { "Unable to collect JVM metrics" }
    }
    metricInstance.gaugeValue(MetricName.HW_TOTAL_MEMORY, AtomicReference(formatSize(hardware.memory.total)))
    metricInstance.gaugeValue(MetricName.HW_VIRTUAL_MEMORY_MAX, hardwareVirtualMaxMemory)
    metricInstance.gaugeValue(MetricName.HW_VIRTUAL_MEMORY_IN_USE, hardwareVirtualInUseMemory)
    metricInstance.gaugeValue(MetricName.HW_AVAILABLE_MEMORY, freeMemory)
    // Counters with labels carry identity strings; each one is incremented once per construction.
    metricInstance.counterIncrement(MetricName.OS_VERSION, listOf("version" to os.versionInfo.version))
    val processorName: String = hardware.processor.processorIdentifier.name
    val processorId: String = hardware.processor.processorIdentifier.processorID
    val processorStepping: String = hardware.processor.processorIdentifier.stepping
    val processorFamily: String = hardware.processor.processorIdentifier.family
    val processorArchitecture: String = hardware.processor.processorIdentifier.microarchitecture
    metricInstance.counterIncrement(MetricName.HW_PROCESSOR, listOf("name" to processorName))
    // The id, stepping, family and architecture only go to the log, not into metric labels.
    logger.info { "processor information: name=$processorName, id=$processorId, stepping=$processorStepping, family=$processorFamily, architecture=$processorArchitecture" }
    val systemModel: String = hardware.computerSystem.model
    val systemManufacturer: String = hardware.computerSystem.manufacturer
    val systemSerialNumber: String = hardware.computerSystem.serialNumber
    val motherBoardManufacturer: String = hardware.computerSystem.baseboard.manufacturer
    val motherBoardModel: String = hardware.computerSystem.baseboard.model
    val motherBoardVersion: String = hardware.computerSystem.baseboard.version
    val motherBoardSerialNumber: String = hardware.computerSystem.baseboard.serialNumber
    val firmwareName: String = hardware.computerSystem.firmware.name
    val firmwareVersion: String = hardware.computerSystem.firmware.version
    val firmwareManufacturer: String = hardware.computerSystem.firmware.manufacturer
    val firmwareDescription: String = hardware.computerSystem.firmware.description
    val firmwareReleaseDate: String = hardware.computerSystem.firmware.releaseDate
    // Each label value joins two fields with " - ", for example model and manufacturer.
    metricInstance.counterIncrement(MetricName.HW_SYSTEM, listOf(
        "model - manufacturer" to "$systemModel - $systemManufacturer",
        "firmwareManufacturer - firmwareVersion" to "$firmwareManufacturer - $firmwareVersion",
    ))
    logger.info { "hardware system information: model=$systemModel, manufacturer=$systemManufacturer, serialNumber=$systemSerialNumber" }
    logger.info { "motherboard information: model=$motherBoardModel, manufacturer=$motherBoardManufacturer, version=$motherBoardVersion, serialNumber=$motherBoardSerialNumber" }
    logger.info { "firmware information: name=$firmwareName, version=$firmwareVersion, manufacturer=$firmwareManufacturer, description=$firmwareDescription, releaseDate=$firmwareReleaseDate" }
    metricInstance.gaugeValue(MetricName.MEMORY_JVM_USAGE, heapUsedInMB)
    metricInstance.gaugeValue(MetricName.MEMORY_JVM_FREE, heapFreeInMB)
    metricInstance.gaugeValue(MetricName.MEMORY_NATIVE_ALLOCATED, nativeMemory)
    metricInstance.gaugeValue(MetricName.MEMORY_NATIVE_VIRTUAL, virtualMemory)
  }

  /**
   * Does nothing once collection is disabled; one thrown exception stops all later runs.
   */
  override suspend fun internalExecute() {
    if (enableMetrics) {
      try {
        updateValues()
      } catch (ex: Exception) {
        enableMetrics = false
        metricInstance.counterIncrement(MetricName.RESOURCE_HOOK_COLLECT_ERROR)
        logger.error(ex) { "Error collecting periodic metrics, disabling collection" }
      }
    }
  }

  private fun updateValues() {
    // MemoryUsage is an immutable snapshot, so take a fresh one on every collection
    if (memoryUsage != null) {
      // Only refreshed if init obtained a snapshot, which keeps a failed heap probe from being
      // retried.
      memoryUsage = ManagementFactory.getMemoryMXBean().heapMemoryUsage
    }
    memoryUsage?.run {
      val heapUsed = used
      val heapCommitted = committed
      // Free heap is committed minus used, e.g. 268435456 − 201326592 = 67108864 bytes, which is
      // 64.0 MB.
      heapFreeInMB.set(formatSize(heapCommitted - heapUsed))
      heapUsedInMB.set(formatSize(heapUsed))
    } ?: run {
      logger.error { "Unable to collect JVM metrics" }
    }
    process?.run {
      // Refreshes the OSHI process data before reading resident and virtual size, since those
      // fields otherwise stay at their earlier values.
      updateAttributes()
      nativeMemory.set(formatSize(residentSetSize))
      virtualMemory.set(formatSize(virtualSize))
    } ?: run {
      logger.error { "Unable to collect process metrics" }
    }
    freeMemory.set(formatSize(hardware.memory.available))
    hardwareVirtualMaxMemory.set(formatSize(hardware.memory.virtualMemory.virtualMax))
    hardwareVirtualInUseMemory.set(formatSize(hardware.memory.virtualMemory.virtualInUse))
    // Each card adds one counter increment and one log line, but only when the list differs from
    // the previous run.
    if (checkChange(soundCards,hardware.soundCards)) {
      hardware.soundCards.forEach { soundCard ->
        metricInstance.counterIncrement(MetricName.HW_SOUNDCARD, listOf("name - driverVersion" to "${soundCard.name} - ${soundCard.driverVersion}"))
        logger.info { "sound card information: name=${soundCard.name}, driverVersion=${soundCard.driverVersion}, codec=${soundCard.codec}" }
      }
    }
    // Stored list becomes the baseline for the next comparison.
    soundCards = hardware.soundCards
  }

  /**
   * Compares the lists position by position on name, driverVersion and codec, so the same cards in
   * a new order count as a change; two empty lists count as unchanged.
   */
  private fun checkChange(prevSoundCards: List<SoundCard>, currentSoundCards: List<SoundCard>): Boolean {
    if (prevSoundCards.size != currentSoundCards.size) {
      return true
    }
    for (i in prevSoundCards.indices) {
      if (prevSoundCards[i].name != currentSoundCards[i].name || prevSoundCards[i].driverVersion != currentSoundCards[i].driverVersion || prevSoundCards[i].codec != currentSoundCards[i].codec) {
        return true
      }
    }
    return false
  }

  /**
   * Converts a size in bytes to MB.
   */
  private fun formatSize(size: Long) : Double {
    // Divides by 1024 × 1024, e.g. 1572864 bytes gives 1.5 MB.
    return size.toDouble() / 1048576
  }
}
