/*
 * Keeps the chat muted flag in a lazily opened Xodus entity store. Reads use a read-only
 * transaction, and writes use a helper that changes and converts the record within one
 * transaction.
 */
package org.nortador.desktopapp.storage.impl

import jetbrains.exodus.database.TransientEntityStore
import org.nortador.desktopapp.storage.ChatSettingsDao
import org.nortador.desktopapp.storage.ChatSettingsData
import org.nortador.desktopapp.storage.model.ChatSettingsEntity

internal class ChatSettingsDaoImpl constructor(
    private val store: Lazy<TransientEntityStore>,
) : ChatSettingsDao {

    override fun updateSettings(
        muted: Boolean,
    ): ChatSettingsData =
        update {
            it.muted = muted
        }

    override fun get(): ChatSettingsData =
        store.value.transactional(readonly = true) {
            ChatSettingsEntity.get().toUnbounded()
        }

    private fun update(
        specificUpdate: (ChatSettingsEntity) -> Unit,
    ): ChatSettingsData =
        store.value.transactional {
            // The record is converted after the lambda runs, so the returned data already shows
            // the new flag.
            val toUpdate = ChatSettingsEntity.get()
            specificUpdate(toUpdate)
            toUpdate.toUnbounded()
        }

}
