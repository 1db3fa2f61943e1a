/*
 * Serves a fixed, rotating list of usage recommendations and persists which one is current so the
 * rotation resumes across runs. The list from createRecommendations is held in an AtomicReference
 * and rebuilt for each value the localization flow delivers, while the index is left untouched.
 * fetchNewRecommendation reads the current entry; usageRecommendationHasSeen advances the index by
 * one, wraps it at the list size and writes it through the dao. Click entries open a toolkit page
 * in the browser through a pairing URI fetched on an IO coroutine, and failures there are only
 * logged.
 */
package org.nortador.desktopapp.recommendations

import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.richText
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation.ClickRecommendation
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation.UtteranceRecommendation

class UsageRecommendationRepoImpl(
    localizationContextFlow: StateFlow<LocalizationContext>,
    private val dao: RecommendationSettingsDao,
    private val desktopWrapper: DesktopWrapper,
    private val config: StageConfig,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
) : UsageRecommendationRepo {

    /**
     * An AtomicReference lets the collector coroutine on Dispatchers.Default swap in a rebuilt
     * list while other threads read it. Each reader takes one snapshot with get().
     */
    @VisibleForTesting
    val recommendations = AtomicReference(createRecommendations())

    /**
     * Assigned only in init, after the list exists. The modulo in init and in
     * usageRecommendationHasSeen keeps it below the list size as long as the stored index is not
     * negative.
     */
    private var currentIdx: Int

    init {
        // Rebuild the localized texts whenever the localization context changes
        CoroutineScope(Dispatchers.Default).launch {
            // A StateFlow hands a new collector its current value first, so the list is rebuilt
            // once right away. Collection never completes, so this coroutine stays alive for as
            // long as its scope does.
            localizationContextFlow.collect {
                recommendations.set(createRecommendations())
            }
        }
        // Wraps a stored index that may come from a longer list. For example, with the 22 entries
        // built here, a stored 25 gives 3.
        currentIdx = dao.get().lastShownIdx % recommendations.get().size
    }

    override suspend fun fetchNewRecommendation(): UsageRecommendation {
        // The local copy shadows the property, so the index and the size below both come from one
        // snapshot even if the collector replaces the list during the call.
        val recommendations = this.recommendations.get()
        // The modulo is applied again so a list of a different length can never cause an
        // out-of-range read.
        return (recommendations[currentIdx % recommendations.size])
    }

    override fun usageRecommendationHasSeen() {
        // The increment and the wrap come before the write. For example, at index 21 of 22
        // entries: 21 + 1 = 22, and 22 % 22 = 0, so 0 is persisted and the next fetch returns the
        // first entry.
        currentIdx += 1
        currentIdx %= recommendations.get().size
        dao.update(currentIdx)
    }

    /**
     * List order is the rotation order, and the persisted index points into it. Adding, removing
     * or reordering entries changes which entry a stored index selects. Each call builds new
     * objects from the Strings values read at that moment.
     */
    private fun createRecommendations() = listOf(
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_WEATHER}”")
            }
        ),
        ClickRecommendation(richText {
            u(Strings.CLICK)
            b(" ${Strings.SUGGESTION_SET_REMINDERS_SUFFIX}")
        }) {
            // The path is appended to the teacher portal base URL from the stage config before the
            // pairing URI is requested.
            openTeacherToolkitService("/tools/reminders")
        },
        ClickRecommendation(richText {
            u(Strings.CLICK)
            b(" ${Strings.SUGGESTION_SET_SHORTCUTS_SUFFIX}")
        }) {
            openTeacherToolkitService("/tools/shortcuts")
        },
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_TIMER}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_VOLUME_PREFIX)
                b("“${Strings.SUGGESTION_VOLUME_SUFFIX}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_YOUTUBE_SEARCH}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_CHAT_1}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_GOOGLE_SEARCH}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TOO_MANY_TABS_PREFIX)
                b("“${Strings.SUGGESTION_TOO_MANY_TABS_SUFFIX}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_ZOOM}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_JOKE_PREFIX)
                b("“${Strings.SUGGESTION_JOKE_SUFFIX}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_TRY_NORTADOR_PREFIX)
                b("“${Strings.SUGGESTION_CHAT_2}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_HELP_INFIX}”")
                t(" ${Strings.SUGGESTION_HELP_SUFFIX}")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                // The product name is literal text, not a Strings value, so it is the same in
                // every language.
                b("“${Strings.SUGGESTION_OPEN} Google Drive.”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_CHAT_OPEN_INFIX}”")
                t(" ${Strings.SUGGESTION_CHAT_OPEN_SUFFIX}")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_CHAT_CLOSE_INFIX}”")
                t(" ${Strings.SUGGESTION_CHAT_CLOSE_SUFFIX}")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_STOP_TIMER_PREFIX)
                b(Strings.SUGGESTION_STOP_TIMER_SUFFIX)
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_MUTE_INFIX}”")
                t(" ${Strings.SUGGESTION_MUTE_SUFFIX}")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_UNMUTE_INFIX}”")
                t(" ${Strings.SUGGESTION_MUTE_SUFFIX}")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SHOW_WINDOWS_PREFIX)
                b("“${Strings.SUGGESTION_SHOW_WINDOWS_SUFFIX}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_LOCK_SCREEN_PREFIX)
                b("“${Strings.SUGGESTION_LOCK_SCREEN_SUFFIX}”")
            }
        ),
        UtteranceRecommendation(
            richText {
                t(Strings.SUGGESTION_SAYING_PREFIX)
                b("“${Strings.SUGGESTION_OPEN} kahoot.”")
            }
        ),
    )

    /**
     * The logger is used only inside coroutines launched by click actions, so it is already set
     * when used, even though the recommendations initializer runs earlier.
     */
    private val logger = KotlinLogging.logger { }

    private fun openTeacherToolkitService(servicePath: String) {
        // The pairing request and the browser launch run on Dispatchers.IO, so the click handler
        // returns at once. runCatching also covers a malformed URI, and any failure is logged and
        // otherwise dropped.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                desktopWrapper.browse(
                    URI(
                        nortadorRestServicesClient.getPairingUri(
                            "${config.environmentConfig.teacherPortalBaseUrl}$servicePath"
                        )
                    )
                )
            }.onFailure { ex ->
                logger.error(ex) { "Error accessing Teacher Toolkit" }
            }
        }
    }
}
