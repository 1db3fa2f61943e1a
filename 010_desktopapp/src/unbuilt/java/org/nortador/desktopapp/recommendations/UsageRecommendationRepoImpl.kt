/*
 * Rotates through a fixed list of suggested voice commands and keeps the current position in a
 * settings store, so a new instance resumes where the last one stopped. The starting index is read
 * once when the object is built. Fetching returns the current tip without moving on. Marking it
 * seen moves to the next tip and writes the new index back.
 */
package org.nortador.desktopapp.recommendations

import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.utils.richText
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation.UtteranceRecommendation

class UsageRecommendationRepoImpl(private val dao: RecommendationSettingsDao)
    : UsageRecommendationRepo {
    /**
     * Stored indices refer to positions in this list, so reordering, inserting or removing entries
     * changes which tip a saved index points to.
     */
    @VisibleForTesting
    val recommendations = listOf(
        UtteranceRecommendation(richText {
            t("Try asking Nortador, ")
            b("“What’s the weather today?”")
        }),
        UtteranceRecommendation(richText {
            t("Try asking Nortador to ")
            b("“set a timer for 2 minutes.”")
        }),
        UtteranceRecommendation(richText {
            t("Can’t hear? Try saying, ")
            b("“Volume up.”")
        }),
        UtteranceRecommendation(richText {
            t("Try saying, ")
            b("“Search for videos about cats on YouTube.”")
        }),
        UtteranceRecommendation(richText {
            t("Try asking Nortador, ")
            b("“Who was Cleopatra?”")
        }),
        UtteranceRecommendation(richText {
            t("Ask Nortador, ")
            b("“Search for the periodic table of elements on Google.”")
        }),
        UtteranceRecommendation(richText {
            t("Too many tabs? Ask Nortador to ")
            b("“Close all tabs.”")
        }),
        UtteranceRecommendation(richText {
            t("Ask Nortador, ")
            b("“zoom in 50%.”")
        }),
        UtteranceRecommendation(richText {
            t("Have fun! Ask Nortador, ")
            b("“tell me a joke.”")
        }),
        UtteranceRecommendation(richText {
            t("Ask Nortador, ")
            b("“Who was the first African American Astronaut?”")
        }),
        UtteranceRecommendation(richText {
            t("Say ")
            b("“Help”")
            t(" to find Nortador FAQs and user guides.")
        }),
        UtteranceRecommendation(richText {
            t("Try saying, ")
            b("“Open Google Drive.”")
        }),
        UtteranceRecommendation(richText {
            t("Try saying, ")
            b("“Open chat”")
            t(" to start a conversation. Say ")
            b("“close chat”")
            t(" when done.")
        }),
        UtteranceRecommendation(richText {
            t("Timer running? Say, ")
            b("“Pause timer” or “Stop timer.”")
        }),
        UtteranceRecommendation(richText {
            t("Try saying, ")
            b("“Mute”")
            t(" or ")
            b("“Unmute”")
            t(" when watching a video.")
        }),
        UtteranceRecommendation(richText {
            t("See all of your windows! Just say, ")
            b("“Show windows.”")
        }),
        UtteranceRecommendation(richText {
            t("When the day is over, just say ")
            b("“lock screen.”")
        }),
        UtteranceRecommendation(richText {
            t("Try saying, ")
            b("“Open Khan Academy.”")
        })
    )

    /**
     * The modulo keeps a saved index in range if the list has shrunk since it was stored; for
     * example, a saved 20 with 18 entries starts at 2. The store is read only here, at
     * construction.
     */
    private var currentIdx = dao.get().lastShownIdx % recommendations.size
    /**
     * Repeated calls return the same tip until usageRecommendationHasSeen moves the index on.
     */
    override suspend fun fetchNewRecommendation(): UsageRecommendation = recommendations[currentIdx]

    override fun usageRecommendationHasSeen() {
        // Wraps back to 0 after the last entry; with 18 entries, index 17 moves to 0.
        currentIdx = (currentIdx + 1) % recommendations.size
        // Saves the new index right away, so a new instance created after this call starts at the
        // following tip.
        dao.update(currentIdx)
    }
}
