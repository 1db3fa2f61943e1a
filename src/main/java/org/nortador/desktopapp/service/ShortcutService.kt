/*
 * Contract for shortcut handling keyed by KeyCode; every call suspends except onRefresh and
 * isAvailable, which callers can invoke without a coroutine.
 */
package org.nortador.desktopapp.service

import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.storage.ShortcutData

interface ShortcutService {
    fun onRefresh()
    suspend fun onLogout()
    suspend fun update(updatedShortcuts: ShortcutData)
    suspend fun delete(deletedShortcuts: List<KeyCode>)
    suspend fun execute(shortcut: KeyCode)
    fun isAvailable(shortcut: KeyCode): Boolean
    suspend fun processPreviousTranscription(requestId: String)
}
