/*
 * Selects, once at construction, a preferences-file or entity-store backend for the first-time-use
 * state and forwards both calls to it.
 */
package org.nortador.desktopapp.storage.transitionimpl

import jetbrains.exodus.database.TransientEntityStore
import kotlinx.coroutines.flow.StateFlow
import org.nortador.desktopapp.storage.impl.FtueDaoImpl
import org.nortador.desktopapp.storage.modernimpl.FtueDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.viewmodels.usecases.FtueDao

internal class FtueDaoTransitionImpl(
    useModernPreferences: Boolean,
    store: Lazy<TransientEntityStore>,
    preferencesFileStorage: PreferencesFileStorage
) : FtueDao {
    private val ftueDaoImpl: FtueDao =
        if (useModernPreferences) {
            FtueDaoModernImpl(preferencesFileStorage)
        } else {
            FtueDaoImpl(store)
        }

    /**
     * The StateFlow comes straight from the chosen backend, so collectors observe that backend's
     * state, and update here writes to the same backend.
     */
    override fun getState(): StateFlow<FtueDao.State> = ftueDaoImpl.getState()

    override fun update(state: FtueDao.State) = ftueDaoImpl.update(state)
}
