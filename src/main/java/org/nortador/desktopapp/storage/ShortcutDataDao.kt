package org.nortador.desktopapp.storage

interface ShortcutDataDao {
    fun update(newShortcutData: ShortcutData): ShortcutData
    fun get(): ShortcutData
    fun isDefault(): Boolean
}
