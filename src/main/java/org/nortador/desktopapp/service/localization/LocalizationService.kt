package org.nortador.desktopapp.service.localization

import java.util.Locale
import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.regionselection.Region

/**
 * Localization once the user is known: the locale from the user's settings, and locale or region changes asked for later.
 */
interface LocalizationService : LocalizationInitializeService {
    val localizationContextFlow: StateFlow<LocalizationContext>

    suspend fun setLocale()
    fun setLocale(newLocale: Locale, requestId: String)
    fun setRegion(newRegion: Region)
}

val LocalizationService.region: Region? get() = getRegion()
