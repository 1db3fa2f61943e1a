/*
 * Delegates device data storage to either the preferences-file backend or the entity-store
 * backend, selected by useModernPreferences when constructed. All three methods reach the same
 * backend, so get returns the device ids and browserAgentVersion stored through it.
 */
package org.nortador.desktopapp.storage.transitionimpl

import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.impl.DeviceDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal class DeviceDataDaoTransitionImpl(
    useModernPreferences: Boolean,
    store: Lazy<TransientEntityStore>,
    preferencesFileStorage: PreferencesFileStorage
) : DeviceDataDao {
    private val deviceDataDaoImpl: DeviceDataDao =
        if (useModernPreferences) {
            DeviceDataDaoModernImpl(preferencesFileStorage)
        } else {
            DeviceDataDaoImpl(store)
        }

    /**
     * Both ids are required non-null strings and pass through unchanged. The returned DeviceData
     * comes from the chosen backend.
     */
    override fun saveDeviceIds(
        deviceId: String,
        alternateId: String
    ): DeviceData = deviceDataDaoImpl.saveDeviceIds(deviceId, alternateId)

    /**
     * Only the version changes here. The ids are written separately by saveDeviceIds, which
     * MigrationUseCase calls first.
     */
    override fun updateVersion(browserAgentVersion: String): DeviceData =
        deviceDataDaoImpl.updateVersion(browserAgentVersion)

    override fun get(): DeviceData = deviceDataDaoImpl.get()
}
