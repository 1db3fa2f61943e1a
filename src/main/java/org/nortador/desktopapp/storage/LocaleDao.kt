package org.nortador.desktopapp.storage

import java.util.Locale

interface LocaleDao {
    fun get(): Locale
    fun update(locale: Locale)
}
