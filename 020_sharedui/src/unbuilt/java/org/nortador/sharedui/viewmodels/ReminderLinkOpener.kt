/*
 * Opens the reminder's link when invoked as a callback; any failure launches the error chime
 * instead of propagating.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.nortador.sharedui.viewmodels.usecases.ReminderRequest

internal class ReminderLinkOpener(
  private val scope: CoroutineScope,
  private val viewModel: AvatarViewModelImpl,
  private val reminder: ReminderRequest
) : () -> Unit {
  override fun invoke() {
    // A null reminderLink throws inside runCatching, so it also ends in the error chime.
    val result = runCatching { viewModel.openReminderLink(reminder.reminderLink!!) }
    result.exceptionOrNull()?.let {
      scope.launch { viewModel.playChimeUseCase.playErrorChime() }
    }
  }
}
