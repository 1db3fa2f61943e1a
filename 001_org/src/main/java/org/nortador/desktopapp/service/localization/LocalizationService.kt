package org.nortador.desktopapp.service.localization

import java.util.Locale

interface LocalizationService {
    suspend fun setLocale(locale: Locale, requestId: String)
}
