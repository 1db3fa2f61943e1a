/*
 * Serves chat settings from preferences file storage, creating and saving the defaults on first
 * read so that later reads find a stored value. Updates read the current settings, apply a
 * copy-based change and write the result back.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.ChatSettingsDao
import org.nortador.desktopapp.storage.ChatSettingsData

class ChatSettingsDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
) : ChatSettingsDao {
    override fun updateSettings(muted: Boolean): ChatSettingsData = update { copy(muted = muted) }

    override fun get(): ChatSettingsData {
        return preferencesFileStorage.getChatSettingsData() ?: DefaultEntities.getDefaultChatSettings().also {
            preferencesFileStorage.setChatSettingsData(it)
        }
    }

    private fun update(operation: ChatSettingsData.() -> ChatSettingsData): ChatSettingsData {
        val result = with(get(), operation)
        preferencesFileStorage.setChatSettingsData(result)
        return result
    }
}
