/*
 * Turns agent actions and intents into reminder show and close requests, published as shared flows
 * for observers of the reminder use case. A SHOW_REMINDER action emits a ReminderRequest on
 * reminders. A CLOSE intent emits a ReminderCloseRequest on closeReminders. Every other action and
 * intent is passed to the DesktopAppAgent defaults. Neither flow replays, so only subscribers
 * collecting at the moment of emission receive an event.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.JsonObject
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventContext
import org.nortador.agent.util.getString
import org.nortador.agent.util.requireString
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ReminderCloseRequest
import org.nortador.sharedui.viewmodels.usecases.ReminderRequest

class ReminderAgent : DesktopAppAgent, ObserveReminderUseCase {

    companion object {
        const val ShowReminderActionName = "SHOW_REMINDER"
        const val showReminderTextParam = "text"
        const val showReminderIdParam = "reminderId"
        const val showReminderLinkParam = "url"

        const val closeReminderIntentName = "CLOSE"
    }

    override val agentName: String = ReminderAgent::class.simpleName!!
    override var agentVersion: String = "1.1.0"

    override val managedShortPressKeyCodes: Set<KeyCode> = emptySet()

    /**
     * With replay 0 and one extra buffer slot, emit returns at once while the slot is free; with
     * no subscribers the value is dropped.
     */
    private val reminderRequests = MutableSharedFlow<ReminderRequest>(replay = 0, extraBufferCapacity = 1)
    private val reminderCloseRequests = MutableSharedFlow<ReminderCloseRequest>(replay = 0, extraBufferCapacity = 1)

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        if (intent.intent == closeReminderIntentName) {
            // Matches case-insensitively on the plural only: "Close all Reminders" gives true,
            // while "close reminder" gives false and closes a single one.
            val allOfThem: Boolean = listOf("reminders", "recordatorios").any {
                intent.utterance.contains(it, true)
            }
            closeReminderNotification(allOfThem)
        } else
            super.handleIntent(intent, intentContext)
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        if (action.action == ShowReminderActionName)
            // The id is prefixed before emitting, so reminderId "42" becomes "REMINDER--42". Text
            // and id are read with requireString, the link with getString.
            reminderRequests.emit(ReminderRequest(
                action.requireString(showReminderTextParam),
                "REMINDER--${action.requireString(showReminderIdParam)}",
                action.getString(showReminderLinkParam)
            ))
        else
            super.handleAction(action, actionContext)
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // No key codes are managed, and any key event reaching this agent throws.
        throw UnsupportedOperationException()
    }

    override val reminders: SharedFlow<ReminderRequest> = reminderRequests.asSharedFlow()

    override val closeReminders: SharedFlow<ReminderCloseRequest> = reminderCloseRequests.asSharedFlow()

    private suspend fun closeReminderNotification(all: Boolean) {
        reminderCloseRequests.emit(ReminderCloseRequest(all))
    }

}
