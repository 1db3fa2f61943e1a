package org.nortador.desktopapp.storage

interface PersistentConfigDao {
    fun get(): PersistentConfig
}
