/*
 * Keeps the app's locale and region consistent across storage, resource lookup and an observable
 * localization context. A locale change comes either from the server's settings metadata or from a
 * direct request. Both go through one private path that acts only when the language differs. That
 * path persists the locale, applies it to resources, publishes a new context, emits feedback and
 * runs the locale callback. A region change may first swap the locale for one matched to the new
 * region, then stores the region and runs the region callback.
 */
package org.nortador.desktopapp.service.localization.impl

import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mu.KotlinLogging
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.localization.LocaleFinder
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.SettingsData
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.FeedbackEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase

internal class LocalizationServiceImpl(
    localeDao: LocaleDao,
    regionDao: RegionDao,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val observeSimpleMessageEvents: Lazy<ObserveFeedbackUseCase>,
    private val afterUpdateLocaleFunction: () -> Unit,
    private val afterUpdateRegionFunction: () -> Unit,
) : LocalizationInitializeServiceImpl(localeDao, regionDao), LocalizationService {

    private val logger = KotlinLogging.logger { }

    /**
     * The initial context uses the stored locale's tag and the system zone id; the zone is re-read
     * on each update, so it follows the system rather than the region.
     */
    private val _localizationContextFlow =
        MutableStateFlow(LocalizationContext(localeDao.get().toLanguageTag(), ZoneId.systemDefault().id))

    override val localizationContextFlow: StateFlow<LocalizationContext> = _localizationContextFlow.asStateFlow()

    private val settingsMetadataUri = "settings?component=METADATA"

    // Applies the locale from the server's settings metadata without notifying when it is unchanged
    override suspend fun setLocale() {
        try {
            val settingsMetadata =
                nortadorRestServicesClient.makeGetRequestRelaxed<SettingsData>(settingsMetadataUri)
            val receivedLocale = Locale.forLanguageTag(settingsMetadata.metadata.locale)
            // No caller supplies a request id on this path, so a fresh one tags the feedback
            // event.
            val requestId = UUID.randomUUID().toString()
            setLocale(receivedLocale, requestId, false)

        } catch (th: Throwable) {
            logger.error(th) { "Unexpected error when getting locale settings: ${th.message}" }
        }
    }

    override fun setLocale(newLocale: Locale, requestId: String) {
        setLocale(newLocale, requestId, true)
    }

    private fun setLocale(newLocale: Locale, requestId: String, notifyIfNotChange: Boolean) {
        // The let block ends with a Unit call, so its result is never null and the run branch
        // executes only when getLocaleToStore returns null.
        getLocaleToStore(newLocale)?.let {
            setLocaleInternal(it)
            observeSimpleMessageEvents.value.render(FeedbackEvent(Strings.CHANGE_LANGUAGE_MESSAGE, requestId))
            afterUpdateLocaleFunction()
        } ?: run {
            if(notifyIfNotChange) {
                observeSimpleMessageEvents.value.render(FeedbackEvent(Strings.ALREADY_SET_LANGUAGE_MESSAGE, requestId))
            }
        }
    }

    private fun setLocaleInternal(newLocale: Locale) {
        // Storage is updated first, so later reads of localeDao during resource and flow updates
        // see the new locale.
        localeDao.update(newLocale)
        setLocaleForResources(newLocale)
        _localizationContextFlow.update { LocalizationContext(newLocale.toLanguageTag(), ZoneId.systemDefault().id) }
    }

    override fun setRegion(newRegion: Region) {
        if(updateLocaleWhenSettingRegion(newRegion)) {
            // This keeps the stored language and matches it to the new region, with no feedback
            // event and no locale callback.
            setLocaleInternal(LocaleFinder.find(localeDao.get().language, newRegion))
        }

        regionDao.update(newRegion)

        afterUpdateRegionFunction()
    }

    /**
     * Only languages are compared: en-US to en-GB yields null, meaning no change, while en to de
     * picks a locale for de under the stored region.
     */
    private fun getLocaleToStore(newLocale: Locale): Locale? {
        val current = localeDao.get()
        if (current.language != newLocale.language) {
            return LocaleFinder.find(newLocale.language, regionDao.get())
        }
        return null
    }

    private fun updateLocaleWhenSettingRegion(newRegion: Region): Boolean {
        val currentLocale = localeDao.get()

        // This also returns true when only the country part differs, such as en-US becoming en-GB.
        return LocaleFinder.find(localeDao.get().language, newRegion) != currentLocale
    }
}
