/*
 * Cycles through a fixed list of voice-command tips, one at a time, and stores the current
 * position through the dao so the rotation carries on across new instances. The position is read
 * once at construction. fetchNewRecommendation returns the tip at that position without moving it.
 * usageRecommendationHasSeen moves to the next tip and saves the new position, so callers must
 * call it to get a different tip.
 */
package org.nortador.desktopapp.recommendations

import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.utils.richText
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

class UsageRecommendationRepoImpl(private val dao: RecommendationSettingsDao) : UsageRecommendationRepo {
  /**
   * Saved indices point into this list by position, so reordering or inserting entries changes
   * which tip a saved index selects. The list must stay non-empty, because its size is used as the
   * modulus below.
   */
  @VisibleForTesting
  val recommendations = listOf(
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Try asking Nortador, ")
        b("“What’s the weather today?”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Try asking Nortador to ")
        b("“set a timer for 2 minutes.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Can’t hear? Try saying, ")
        b("“Volume up.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Try saying, ")
        b("“Search for videos about cats on YouTube.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Try asking Nortador, ")
        b("“Who was Cleopatra?”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Ask Nortador, ")
        b("“Search for the periodic table of elements on Google.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Too many tabs? Ask Nortador to ")
        b("“Close all tabs.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Ask Nortador, ")
        b("“zoom in 50%.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Have fun! Ask Nortador, ")
        b("“tell me a joke.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Ask Nortador, ")
        b("“Who was the first African American Astronaut?”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Say ")
        b("“Help”")
        t(" to find Nortador FAQs and user guides.")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Try saying, ")
        b("“Open Google Drive.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText {
        t("Try saying, ")
        b("“Open chat”")
        t(" to start a conversation. Say ")
        b("“close chat”")
        t(" when done.")
      }),
      UsageRecommendation.UtteranceRecommendation(richText { t("Timer running? Say, ")
        b("“Pause timer” or “Stop timer.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText { t("Try saying, ")
        b("“Mute”")
        t(" or ")
        b("“Unmute”")
        t(" when watching a video.")
      }),
      UsageRecommendation.UtteranceRecommendation(richText { t("See all of your windows! Just say, ")
        b("“Show windows.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText { t("When the day is over, just say ")
        b("“lock screen.”")
      }),
      UsageRecommendation.UtteranceRecommendation(richText { t("Try saying, ")
        b("“Open Khan Academy.”")
      })
  )

  /**
   * The modulo keeps a saved index in range if the list has since shrunk: for example, a stored 20
   * with 17 entries starts at 3.
   */
  private var currentIdx = dao.get().lastShownIdx % recommendations.size

  /**
   * Returns the same entry on every call until usageRecommendationHasSeen advances the index.
   */
  override suspend fun fetchNewRecommendation(): UsageRecommendation =
      recommendations[currentIdx]

  override fun usageRecommendationHasSeen() {
    // This wraps from the last entry back to the first: with 17 entries, index 16 becomes 17 and
    // then 17 % 17 = 0.
    currentIdx += 1
    currentIdx %= recommendations.size
    // The value saved here is already wrapped, so the next load starts on the following tip.
    dao.update(currentIdx)
  }
}
