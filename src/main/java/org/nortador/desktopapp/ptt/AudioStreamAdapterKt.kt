/*
 * Holds the capture format constants and helpers that find the first audio device whose name
 * contains ORIGIN_SOURCE_NAME.
 */
package org.nortador.desktopapp.ptt

import com.portaudio.DeviceInfo

const val ORIGIN_SOURCE_NAME = "Nortador"
const val ORIGIN_SAMPLE_RATE = 16_000
const val ORIGIN_BIT_DEPTH = 16
const val ORIGIN_CHANNELS = 1
const val ORIGIN_FRAMES_PER_BUFFER = 1600

fun AudioStreamAdapter.findDevice(predicate: (DeviceInfo) -> Boolean): IndexedValue<DeviceInfo>? {
    // Indices whose info lookup throws are skipped rather than stopping the search.
    return (0 until getDeviceCount()).asSequence()
        .mapNotNull { index -> runCatching { getDeviceInfo(index) }.getOrNull()?.run { index to this } }
        .find { (_, deviceInfo) -> predicate(deviceInfo) }
        ?.run { IndexedValue(component1(), component2()) }
}

fun DeviceInfo.isOrigin(): Boolean {
    // A null name never matches.
    return name?.contains(ORIGIN_SOURCE_NAME, ignoreCase = true) ?: false
}
