/*
 * Close request for reminders, where all marks closing every reminder at once.
 */
package org.nortador.sharedui.viewmodels.usecases

data class ReminderCloseRequest(val all: Boolean)
