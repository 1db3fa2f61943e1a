package org.nortador.desktopapp.log

/**
 * MDC key under which log lines carry the stored device id.
 */
const val deviceIdMDCKey = "deviceId"

fun getDeviceIdMDCKey(): String = deviceIdMDCKey
