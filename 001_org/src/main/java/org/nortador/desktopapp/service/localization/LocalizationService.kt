package org.nortador.desktopapp.service.localization

import java.util.Locale
import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.LocalizationContext

interface LocalizationService {
    val localizationContextFlow: StateFlow<LocalizationContext>
    suspend fun setLocale(locale: Locale, requestId: String)
}
