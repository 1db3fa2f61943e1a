/*
 * Implements ApplicationVersionMetaDataDao by forwarding each call to one of two backends. When
 * useModernPreferences is true it uses the preferences-file implementation; otherwise it uses the
 * implementation over the lazily supplied TransientEntityStore. The choice is made once, when the
 * object is constructed.
 */
package org.nortador.desktopapp.storage.transitionimpl

import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao
import org.nortador.desktopapp.storage.impl.ApplicationVersionMetaDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal class ApplicationVersionMetaDataDaoTransitionImpl(
    useModernPreferences: Boolean,
    store: Lazy<TransientEntityStore>,
    preferencesFileStorage: PreferencesFileStorage
) : ApplicationVersionMetaDataDao {
    /**
     * Only the selected backend receives its dependency, and the other argument is ignored. A
     * different flag value needs a new instance, since this val is fixed.
     */
    private val applicationVersionMetaDataDaoImpl: ApplicationVersionMetaDataDao =
        if (useModernPreferences) {
            ApplicationVersionMetaDataDaoModernImpl(preferencesFileStorage)
        } else {
            ApplicationVersionMetaDataDaoImpl(store)
        }

    override fun update(
        currentVersion: String?,
        userNotified: Boolean
    ): ApplicationVersionMetaData = applicationVersionMetaDataDaoImpl.update(currentVersion, userNotified)

    override fun get(): ApplicationVersionMetaData = applicationVersionMetaDataDaoImpl.get()
}
