/*
 * Ties analytics events to the most recently shown recommendation for a fixed time window. Each
 * call to recommendationHasShown pushes the recommendation into a shared flow, and the init
 * collector reacts by starting two listeners, one for remote key presses and one for speech
 * transcriptions. Every event they receive is logged with that recommendation's text. When the
 * window ends or a newer recommendation arrives, both listeners are cancelled.
 */
package org.nortador.desktopapp.recommendations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.dataplatform.EventBuilder
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

/**
 * This class records data metrics for recommendations.
 * When a recommendation has shown, RCU press events and speech transcription events are collected
 * for a limited time and logged together with the recommendation.
 */
public class RecommendationMetricTrackerImpl(
    private val analyticsLogger: AnalyticsLogger,
    private val observeUserTranscriptionUseCase: ObserveUserTranscriptionUseCase,
    private val rcuButtonProvider: RcuButtonProvider,
    private val coroutineScope: CoroutineScope
) : RecommendationEvents {

    /**
     * With no replay or buffer, a value emitted while nothing is collecting is dropped, and each
     * value that is received opens a new collection window.
     */
    private val lastShownRecommendation = MutableSharedFlow<String>()

    init {
        coroutineScope.launch {
            // collectLatest cancels the running block when a newer value arrives, so only one
            // window is active at a time. For example, a second recommendation at 20 s ends the
            // first window early and starts a fresh 60 s window.
            lastShownRecommendation.collectLatest { recommendation: String ->
                val rcuButtonEventListenerJob = coroutineScope.launch {
                    rcuButtonProvider.events.collect {
                        // Each press is logged under the recommendation captured when this window
                        // opened, not under a later one.
                        sendRcuKeyMetric(recommendation = recommendation, rcuKey = it.keyCode.name)
                    }
                }

                val userTranscriptionsEventListenerJob = coroutineScope.launch {
                    observeUserTranscriptionUseCase.userTranscription.collect {
                        // Every transcript emitted during the window produces its own event.
                        sendVoiceCommandMetric(
                            recommendation = recommendation,
                            userTranscript = it.transcript
                        )
                    }
                }
                // The listeners run outside this block's scope, so they are stopped here
                // even when a newer recommendation cancels the wait.
                try {
                    // The window length is measured in milliseconds, so this waits 60 seconds.
                    delay(USER_DATA_EVENTS_COLLECTION_END_TIME)
                } finally {
                    rcuButtonEventListenerJob.cancel()
                    userTranscriptionsEventListenerJob.cancel()
                }
            }
        }
    }

    private fun sendVoiceCommandMetric(recommendation: String, userTranscript: String) {
        analyticsLogger.log(
            EventBuilder.create(USAGE_RECOMMENDATION_VOICE_COMMAND_EVENT_TYPE)
                .set(RECOMMENDATION_KEY, recommendation)
                .set(USER_TRANSCRIPTION_KEY, userTranscript)
        )
    }

    private fun sendRcuKeyMetric(recommendation: String, rcuKey: String) {
        analyticsLogger.log(
            EventBuilder.create(USAGE_RECOMMENDATION_KEY_PRESS_EVENT_TYPE)
                .set(RECOMMENDATION_KEY, recommendation)
                .set(RCU_KEY_CODE_KEY, rcuKey)
        )
    }

    override fun recommendationHasShown(recommendation: String) {
        // emit suspends until the collector accepts the value, so it runs in its own coroutine and
        // the caller is not blocked.
        coroutineScope.launch {
            lastShownRecommendation.emit(recommendation)
        }
    }

    companion object {
        /**
         * 60000 ms, which is one minute per window.
         */
        private const val USER_DATA_EVENTS_COLLECTION_END_TIME = 60000L

        const val RECOMMENDATION_KEY = "Recommendation"
        const val USER_TRANSCRIPTION_KEY = "UserTranscription"
        const val RCU_KEY_CODE_KEY = "RcuKeyCode"

        const val USAGE_RECOMMENDATION_VOICE_COMMAND_EVENT_TYPE = "UsageRecommendationVoiceCommand"
        const val USAGE_RECOMMENDATION_KEY_PRESS_EVENT_TYPE = "UsageRecommendationKeyPress"
    }
}
