/*
 * Turns chat, device, button and first-run tutorial actions into analytics events. Each method
 * creates an EventBuilder with one of the event-type constants, adds attributes under the key
 * constants and passes the builder straight to the injected AnalyticsLogger. The class keeps no
 * other state, so its methods can be called in any order.
 */
package org.nortador.desktopapp.dataplatform

import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.dataplatform.EventBuilder
import org.nortador.dataplatform.ModalityType
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.sharedui.fxviews.ftue.FtuePageId
import org.nortador.sharedui.fxviews.models.TimerViewState
import org.nortador.sharedui.utils.ClickEvents

class DataPlatformEventsImpl(
    private val analyticsLogger: AnalyticsLogger
) : DataPlatformEvents, ClickEvents {
    /**
     * The flag is sent as the text "true" or "false", not as a Boolean.
     */
    override fun chatMuted(muted: Boolean) {
        analyticsLogger.log(
            EventBuilder.create(CHAT_MUTED_EVENT_TYPE)
                .set(
                    CHAT_MUTED,
                    muted.toString()
                )
        )
    }

    override fun chatOpened(isOpen: Boolean) {
        // One method handles both directions: open and close are separate event types with no
        // attributes.
        val eventType = if (isOpen) CHAT_OPENED_EVENT_TYPE else CHAT_CLOSED_EVENT_TYPE
        analyticsLogger.log(EventBuilder.create(eventType))
    }

    override fun dongleSpecs(specs: DeviceSpecs) {
        analyticsLogger.log(specsEvent(DONGLE_SPECS_EVENT_TYPE, specs))
    }

    override fun remoteSpecs(specs: DeviceSpecs) {
        analyticsLogger.log(specsEvent(REMOTE_SPECS_EVENT_TYPE, specs))
    }

    /**
     * Dongle and remote events both use this, so they carry the same two attributes and differ
     * only in event type. Each value is the version field of its spec.
     */
    private fun specsEvent(eventType: String, specs: DeviceSpecs) =
        EventBuilder.create(eventType)
            .set(HARDWARE_VERSION, specs.hardwareVersion.version)
            .set(FIRMWARE_VERSION, specs.firmwareVersion.version)

    override fun track(buttonId: String) {
        val builder =
            EventBuilder.create(BUTTON_CLICK_EVENT_TYPE)
                .set(BUTTON_ID, buttonId)

        analyticsLogger.log(builder)
    }

    /**
     * Overload for when a timer is on screen. With a null state it logs the same event as the
     * one-argument track.
     */
    fun track(buttonId: String, timerViewState: TimerViewState?) {
        val builder =
            EventBuilder.create(BUTTON_CLICK_EVENT_TYPE)
                .set(BUTTON_ID, buttonId)
                .also { builder ->
                    timerViewState?.let {
                        // All four timer attributes are added together or not at all, on the same
                        // builder that is logged below.
                        builder.set(TIMER_ID, it.id)
                        builder.set(TIMER_IS_PAUSED, it.isPaused)
                        builder.set(TIMER_IS_FINISHED, it.isFinished)
                        builder.set(TIMER_TIME, it.time)
                    }
                }

        analyticsLogger.log(builder)
    }

    override fun trackFtueCompleted(ftueCompleted: Boolean) {
        analyticsLogger.log(
            EventBuilder.create(FTUE_COMPLETED_EVENT_TYPE)
                .set(FTUE_FINISHED, ftueCompleted)
        )
    }

    override fun trackFtueRemind(rcuBackButton: Boolean) {
        analyticsLogger.log(
            EventBuilder.create(FTUE_REMIND_EVENT_TYPE)
                .also { builder ->
                    if (rcuBackButton) {
                        // Only a press of the remote's back button sets the modality. Otherwise
                        // the event carries no modality.
                        builder.setModalityType(ModalityType.RCU)
                    }
                }
        )
    }

    /**
     * Sends the enum constant's name, so renaming a FtuePageId constant changes the value that is
     * sent.
     */
    override fun trackFtuePageChange(ftuePageId: FtuePageId) {
        analyticsLogger.log(
            EventBuilder.create(FTUE_PAGE_CHANGE_EVENT_TYPE)
                .set(FTUE_PAGE_ID, ftuePageId.name)
        )
    }

    companion object {
        /**
         * These strings are passed to the logger as event types, so changing one changes what is
         * recorded.
         */
        const val BUTTON_CLICK_EVENT_TYPE = "ButtonClick"
        const val CHAT_MUTED_EVENT_TYPE = "ChatMuted"
        const val CHAT_OPENED_EVENT_TYPE = "ChatOpened"
        const val CHAT_CLOSED_EVENT_TYPE = "ChatClosed"
        const val DONGLE_SPECS_EVENT_TYPE = "DongleSpecs"
        const val REMOTE_SPECS_EVENT_TYPE = "RemoteSpecs"
        const val FTUE_COMPLETED_EVENT_TYPE = "FtueCompleted"
        const val FTUE_PAGE_CHANGE_EVENT_TYPE = "FtuePageChange"
        const val FTUE_REMIND_EVENT_TYPE = "FtueRemind"


        /**
         * Attribute keys, shared across event types. BUTTON_ID is used by both track overloads.
         */
        const val BUTTON_ID = "buttonId"
        const val CHAT_MUTED = "muted"
        const val HARDWARE_VERSION = "hardwareVersion"
        const val FIRMWARE_VERSION = "firmwareVersion"
        const val TIMER_ID = "timerId"
        const val TIMER_IS_PAUSED = "timerPaused"
        const val TIMER_IS_FINISHED = "timerFinished"
        const val TIMER_TIME = "timerTime"
        const val FTUE_PAGE_ID = "ftuePageId"
        const val FTUE_FINISHED = "ftueFinished"
    }
}
