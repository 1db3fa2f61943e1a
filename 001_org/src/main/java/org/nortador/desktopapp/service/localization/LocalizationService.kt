package org.nortador.desktopapp.service.localization

import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.LocalizationContext

interface LocalizationService {
    val localizationContextFlow: StateFlow<LocalizationContext>
}
