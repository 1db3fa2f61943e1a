package org.nortador.desktopapp.storage.modernimpl

import java.util.Locale
import org.nortador.desktopapp.storage.LocaleDao

/**
 * Stored as a language tag; without one, the locale of the stored region (or the US one) is used.
 */
class LocaleDaoImpl(private val preferencesFileStorage: PreferencesFileStorage) : LocaleDao {
    override fun get(): Locale =
        preferencesFileStorage.locale?.let { Locale.forLanguageTag(it) }
            ?: preferencesFileStorage.region?.toLocale()
            ?: Locale.US

    override fun update(locale: Locale) {
        preferencesFileStorage.locale = locale.toLanguageTag()
    }
}
