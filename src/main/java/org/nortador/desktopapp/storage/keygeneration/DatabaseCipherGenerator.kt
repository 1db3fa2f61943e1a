package org.nortador.desktopapp.storage.keygeneration

/**
 * Returns the database cipher key string; implementations choose its source.
 */
interface DatabaseCipherGenerator {

    fun get(): String
}
