/*
 * Supplies a rotating sequence of localized usage tips, some of them spoken phrases and two of
 * them clickable links that open a portal page in the browser. The tip list is held in an atomic
 * reference and rebuilt whenever the localization context emits. The position in the rotation is
 * loaded from the settings store at construction and written back after each tip is marked as
 * seen. Callers are expected to fetch a tip, show it, then call the seen method so the next fetch
 * moves on.
 */
package org.nortador.desktopapp.recommendations

import java.net.URI
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

import mu.KotlinLogging

import org.jetbrains.annotations.VisibleForTesting
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.richText
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

class UsageRecommendationRepoImpl(
    appLocaleFlow: StateFlow<LocalizationContext>,
    private val recommendationSettingsDao: RecommendationSettingsDao,
    private val desktopWrapper: DesktopWrapper,
    private val stageConfig: StageConfig,
    private val restClient: NortadorRestServicesClient
) : UsageRecommendationRepo {

    /**
     * Built here, and built again by the locale collector, so readers always get a whole list and
     * never a half-built one.
     */
    @VisibleForTesting
    val recommendations: AtomicReference<List<UsageRecommendation>> = AtomicReference(createRecommendations())

    private val logger = KotlinLogging.logger {  }

    /**
     * Only moved forward by usageRecommendationHasSeen; it is kept within the list size by
     * wrapping with modulo.
     */
    private var currentIdx: Int

    init {
        // Rebuild the localized recommendation texts whenever the localization context changes.
        CoroutineScope(Dispatchers.Default).launch {
            // A StateFlow hands its current value to a new collector straight away, so the list is
            // rebuilt once right after construction, not only on later locale changes.
            appLocaleFlow.collect {
                // The Strings values are read when the list is built, so each rebuild takes the
                // texts they hold at that moment.
                recommendations.set(createRecommendations())
            }
        }
        // The stored index may point past the current list. The modulo wraps it, so with the 24
        // tips below a stored 30 becomes 6.
        currentIdx = recommendationSettingsDao.get().lastShownIdx % recommendations.get().size
    }

    override suspend fun fetchNewRecommendation(): UsageRecommendation {
        // Reading the reference once means the index and the size below come from the same list,
        // even if the collector swaps in a new one meanwhile.
        val recommendationsArray = recommendations.get()
        // This does not advance the rotation. Repeated calls return the tip at the same position
        // until usageRecommendationHasSeen runs.
        return recommendationsArray[currentIdx % recommendationsArray.size]
    }

    override fun usageRecommendationHasSeen() {
        // Moves on and wraps, so with 24 tips index 23 becomes 0.
        currentIdx++
        currentIdx %= recommendations.get().size
        // Saves the already advanced index, so after a restart the first fetch shows the next tip,
        // not the one just seen.
        recommendationSettingsDao.update(currentIdx)
    }

    private fun createRecommendations() = listOf(
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SAYING_PREFIX); b("“${Strings.SUGGESTION_ANNOTATIONS}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SAYING_PREFIX); b("“${Strings.SUGGESTION_SPOTLIGHT}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX); b("“${Strings.SUGGESTION_WEATHER}”") }),
        UsageRecommendation.ClickRecommendation(richText { u(Strings.CLICK); b(" ${Strings.SUGGESTION_SET_REMINDERS_SUFFIX}") }) {
            // The click handler only starts the background work and returns; the page opens later,
            // or an error is logged.
            openTeacherToolkitService("/tools/reminders")
        },
        UsageRecommendation.ClickRecommendation(richText { u(Strings.CLICK); b(" ${Strings.SUGGESTION_SET_SHORTCUTS_SUFFIX}") }) {
            openTeacherToolkitService("/tools/shortcuts")
        },
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX); b("“${Strings.SUGGESTION_TIMER}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_VOLUME_PREFIX); b("“${Strings.SUGGESTION_VOLUME_SUFFIX}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SAYING_PREFIX); b("“${Strings.SUGGESTION_YOUTUBE_SEARCH}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX); b("“${Strings.SUGGESTION_CHAT_1}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX); b("“${Strings.SUGGESTION_GOOGLE_SEARCH}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_TOO_MANY_TABS_PREFIX); b("“${Strings.SUGGESTION_TOO_MANY_TABS_SUFFIX}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX); b("“${Strings.SUGGESTION_ZOOM}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_JOKE_PREFIX); b("“${Strings.SUGGESTION_JOKE_SUFFIX}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX); b("“${Strings.SUGGESTION_CHAT_2}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SAYING_PREFIX); b("“${Strings.SUGGESTION_HELP_INFIX}”"); t(" ${Strings.SUGGESTION_HELP_SUFFIX}") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SAYING_PREFIX); b("“${Strings.SUGGESTION_OPEN} Google Drive.”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SAYING_PREFIX); b("“${Strings.SUGGESTION_CHAT_OPEN_INFIX}”"); t(" ${Strings.SUGGESTION_CHAT_OPEN_SUFFIX}") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SAYING_PREFIX); b("“${Strings.SUGGESTION_CHAT_CLOSE_INFIX}”"); t(" ${Strings.SUGGESTION_CHAT_CLOSE_SUFFIX}") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_STOP_TIMER_PREFIX); b(Strings.SUGGESTION_STOP_TIMER_SUFFIX) }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SAYING_PREFIX); b("“${Strings.SUGGESTION_MUTE_INFIX}”"); t(" ${Strings.SUGGESTION_MUTE_SUFFIX}") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SAYING_PREFIX); b("“${Strings.SUGGESTION_UNMUTE_INFIX}”"); t(" ${Strings.SUGGESTION_MUTE_SUFFIX}") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SHOW_WINDOWS_PREFIX); b("“${Strings.SUGGESTION_SHOW_WINDOWS_SUFFIX}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_LOCK_SCREEN_PREFIX); b("“${Strings.SUGGESTION_LOCK_SCREEN_SUFFIX}”") }),
        UsageRecommendation.UtteranceRecommendation(richText { t(Strings.SUGGESTION_SAYING_PREFIX); b("“${Strings.SUGGESTION_OPEN} kahoot.”") })
    )

    /**
     * Builds the target from the environment's portal base URL plus the given path. It asks the
     * REST client for a pairing URI for that address, then opens it in the desktop browser.
     */
    private fun openTeacherToolkitService(servicePath: String) {
        // Runs on the IO dispatcher so the network call does not block the caller, which is a
        // click handler.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val pairingUri = restClient.getPairingUri("${stageConfig.environmentConfig.teacherPortalBaseUrl}$servicePath")
                desktopWrapper.browse(URI(pairingUri))
            } catch (t: Throwable) {
                // Every failure is caught and logged, including a bad URI or a failed browse call.
                // The user gets no other signal.
                logger.error(t) { "Error accessing Teacher Toolkit" }
            }
        }
    }
}
