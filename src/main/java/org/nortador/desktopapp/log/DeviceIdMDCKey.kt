package org.nortador.desktopapp.log

/**
 * Key under which log lines carry this device's id.
 */
const val deviceIdMDCKey = "deviceId"
