/*
 * Exposes separate streams of reminder show requests and reminder close requests.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

const val REMINDER_ID_PREFIX = "REMINDER"

interface ObserveReminderUseCase {
    val reminders: Flow<ReminderRequest>
    val closeReminders: Flow<ReminderCloseRequest>
}
