package org.nortador.desktopapp.log

fun getDeviceIdMDCKey(): String = deviceIdMDCKey
