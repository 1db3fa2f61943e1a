/*
 * Reads and writes device identifiers and the browser agent version on the DeviceDataEntity record
 * from the lazily opened store; get uses a read-only transaction, and both setters go through
 * update.
 */
package org.nortador.desktopapp.storage.impl

import jetbrains.exodus.database.TransientEntityStore
import kotlin.Lazy
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.model.DeviceDataEntity

class DeviceDataDaoImpl(private val store: Lazy<TransientEntityStore>) : DeviceDataDao {
    override fun saveDeviceIds(deviceId: String, alternateId: String): DeviceData = update {
        it.deviceId = deviceId
        it.alternateId = alternateId
    }

    override fun updateVersion(browserAgentVersion: String): DeviceData = update {
        it.browserAgentVersion = browserAgentVersion
    }

    override fun get(): DeviceData = store.value.transactional(readonly = true) {
        DeviceDataEntity.get().toUnbounded()
    }

    /**
     * The change and the toUnbounded conversion run in one transaction, so the returned value
     * reflects this write.
     */
    private fun update(specificUpdate: (DeviceDataEntity) -> Unit): DeviceData = store.value.transactional {
        val toUpdate = DeviceDataEntity.get()
        specificUpdate(toUpdate)
        toUpdate.toUnbounded()
    }
}
