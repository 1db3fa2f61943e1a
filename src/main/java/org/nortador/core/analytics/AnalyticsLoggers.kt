package org.nortador.core.analytics

import org.nortador.agent.KeyEvent
import org.nortador.core.audio.SpeechSession
import org.nortador.core.render.Render
import org.nortador.core.render.RenderAlert
import org.nortador.core.render.RenderConfirmation
import org.nortador.core.render.RenderEvent
import org.nortador.core.render.RenderRecommendations
import org.nortador.dataplatform.EventBuilder
import org.nortador.dataplatform.ModalityType
import org.nortador.dataplatform.OutcomeType

internal class AnalyticsRcuButtonActivityLogger(override val analyticsLogger: AnalyticsLogger) : BaseAnalyticsLogger {
    override val eventTypeId: String = "RcuButtonActivity"

    fun log(keyEvent: KeyEvent) {
        val event = EventBuilder.create(eventTypeId).setModalityType(ModalityType.RCU)
        getButtonMetadata(keyEvent).forEach { (key, value) -> event.set(key, value) }
        log(event)
    }

    companion object {
        fun getButtonMetadata(keyEvent: KeyEvent): Map<String, String> =
            mapOf("buttonCode" to keyEvent.keyCode, "buttonAction" to keyEvent.keyAction)
    }
}

internal class AnalyticsRenderImpressionLogger(override val analyticsLogger: AnalyticsLogger) : BaseAnalyticsLogger {
    override val eventTypeId: String = "RenderImpression"

    fun log(render: Render) {
        val event = EventBuilder.create(eventTypeId, render.requestId)
            .set("renderType", render.typeName())
            .set("title", render.title)
        render.kind?.let { event.set("kind", it) }
        if (render is RenderRecommendations) event.set("optionCount", render.recommendations.size)
        log(event)
    }

    private fun Render.typeName() = when (this) {
        is RenderAlert -> "ALERT"
        is RenderConfirmation -> "CONFIRMATION"
        is RenderEvent -> "EVENT"
        is RenderRecommendations -> "RECOMMENDATIONS"
    }
}

internal class AnalyticsRenderSelectionLogger(override val analyticsLogger: AnalyticsLogger) : BaseAnalyticsLogger {
    override val eventTypeId: String = "RenderSelection"

    fun log(requestId: String, title: String) = log(EventBuilder.create(eventTypeId, requestId).set("title", title))
}

class AnalyticsSpeechSessionResultLogger(override val analyticsLogger: AnalyticsLogger) : BaseAnalyticsLogger {
    override val eventTypeId: String = "SpeechSessionResult"

    fun log(requestId: String, state: SpeechSession.State) {
        val event = EventBuilder.create(eventTypeId, requestId)
            .setOutcomeType(if (state.result?.isSuccess == true) OutcomeType.CONSUMED else OutcomeType.FAILED)
            .set("bytesSent", state.bytesSent)
        state.result?.exceptionOrNull()?.let { event.set("failure", it.toString()) }
        log(event)
    }
}
