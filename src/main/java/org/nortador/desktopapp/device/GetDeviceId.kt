package org.nortador.desktopapp.device

import org.nortador.desktopapp.storage.DeviceDataDao

/**
 * Any exception from the dao, not only a missing id, triggers the host name fallback.
 */
class GetDeviceId constructor(
    private val deviceDataDao: DeviceDataDao,
    private val getHostName: GetHostName
) {
    // Falls back to the host name when no stored device id can be read
    operator fun invoke(): String =
        runCatching { deviceDataDao.get().deviceId }
            .getOrElse { getHostName() }

}
