/*
 * Routes BrowserApplicationConfigDao reads and writes either to the preferences-file backend or to
 * the entity-store backend, picked by useModernPreferences at construction. Both methods go to the
 * same backend, so get reads back a browser type written through updateBrowserType from that
 * backend only.
 */
package org.nortador.desktopapp.storage.transitionimpl

import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.BrowserType
import org.nortador.desktopapp.storage.impl.BrowserApplicationConfigDaoImpl
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal class BrowserApplicationConfigDaoTransitionImpl(
    useModernPreferences: Boolean,
    store: Lazy<TransientEntityStore>,
    preferencesFileStorage: PreferencesFileStorage
) : BrowserApplicationConfigDao {
    /**
     * The store is handed on still wrapped in Lazy, so this class itself never reads store.value.
     * In the modern branch it is not handed on at all.
     */
    private val browserApplicationConfigDaoImpl: BrowserApplicationConfigDao =
        if (useModernPreferences) {
            BrowserApplicationConfigDaoModernImpl(preferencesFileStorage)
        } else {
            BrowserApplicationConfigDaoImpl(store)
        }

    /**
     * Forwards type and a possibly null profile unchanged, and returns whatever the chosen backend
     * returns.
     */
    override fun updateBrowserType(
        type: BrowserType,
        profile: String?
    ): BrowserApplicationConfig = browserApplicationConfigDaoImpl.updateBrowserType(type, profile)

    override fun get(): BrowserApplicationConfig = browserApplicationConfigDaoImpl.get()
}
