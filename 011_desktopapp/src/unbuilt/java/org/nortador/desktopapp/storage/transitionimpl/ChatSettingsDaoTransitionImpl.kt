/*
 * Chooses, once per instance, whether chat settings live in the preferences file or in the entity
 * store, then forwards updateSettings and get to that single backend. Nothing is copied between
 * the two here; MigrationUseCase moves existing data.
 */
package org.nortador.desktopapp.storage.transitionimpl

import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.ChatSettingsDao
import org.nortador.desktopapp.storage.ChatSettingsData
import org.nortador.desktopapp.storage.impl.ChatSettingsDaoImpl
import org.nortador.desktopapp.storage.modernimpl.ChatSettingsDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal class ChatSettingsDaoTransitionImpl(
    useModernPreferences: Boolean,
    store: Lazy<TransientEntityStore>,
    preferencesFileStorage: PreferencesFileStorage
) : ChatSettingsDao {
    /**
     * Set by useModernPreferences: true picks ChatSettingsDaoModernImpl over
     * preferencesFileStorage, and false picks ChatSettingsDaoImpl over store.
     */
    private val chatSettingsDaoImpl: ChatSettingsDao =
        if (useModernPreferences) {
            ChatSettingsDaoModernImpl(preferencesFileStorage)
        } else {
            ChatSettingsDaoImpl(store)
        }

    override fun updateSettings(muted: Boolean): ChatSettingsData =
        chatSettingsDaoImpl.updateSettings(muted)

    override fun get(): ChatSettingsData = chatSettingsDaoImpl.get()
}
