package org.nortador.desktopapp.log

/**
 * MDC key under which log lines carry the device id.
 */
const val deviceIdMDCKey = "deviceId"
