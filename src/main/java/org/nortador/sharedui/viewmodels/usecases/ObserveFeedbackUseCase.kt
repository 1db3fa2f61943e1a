/*
 * Pairs a stream of FeedbackEvent values with a method that renders one event.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface ObserveFeedbackUseCase {
    val feedbackEvents: Flow<FeedbackEvent>
    fun render(feedbackEvent: FeedbackEvent)
}
