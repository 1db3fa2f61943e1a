/*
 * Keeps the chat settings record in the preferences storage, seeding it with the unmuted default
 * on the first read and changing it through a read-modify-write helper.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.ChatSettingsDao
import org.nortador.desktopapp.storage.ChatSettingsData

class ChatSettingsDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage
) : ChatSettingsDao {
    override fun updateSettings(muted: Boolean): ChatSettingsData {
        return update {
            it.copy(
                muted = muted,
            )
        }
    }

    override fun get(): ChatSettingsData {
        return preferencesFileStorage.chatSettingsData
            ?: DefaultEntities.defaultChatSettings.also {
                preferencesFileStorage.chatSettingsData = it
            }
    }

    private fun update(operation: (ChatSettingsData) -> ChatSettingsData): ChatSettingsData {
        // Starting from get() turns a never-saved record into the default first; only muted is
        // then replaced before writing back.
        val newValue = operation(get())
        preferencesFileStorage.chatSettingsData = newValue
        return newValue
    }
}
