/*
 * Turns avatar and widget state streams into throttled focus-steal events, and brings a window
 * forward in a way that depends on the operating system. getFocusObservable emits an event each
 * time the toolbar becomes visible or the avatar enters a disambiguation state, merges both
 * streams and samples them every 500 ms. The activate functions branch on targetOs: macOS goes
 * through UIHelper, Windows looks up a native handle by window title, and Linux does nothing.
 * Failures on Windows are logged, not thrown.
 */
package org.nortador.sharedui.fxviews.utils

import javafx.scene.Node
import javafx.stage.Stage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.sample
import mu.KotlinLogging
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.utils.targetOs
import org.nortador.sharedui.utils.win32.WindowHandle
import org.nortador.sharedui.utils.win32.WindowsWindowManager

private val logger = KotlinLogging.logger { }

@JvmName("requestNodeFocusOnHover")
fun requestFocusOnHover(node: Node) = node.requestFocusOnHover()

/**
 * Entering the node's bounds with the mouse asks for focus; setting the handler replaces any
 * earlier mouse-entered handler on the node.
 */
fun Node.requestFocusOnHover() {
  setOnMouseEntered {
    requestFocus()
  }
}

/**
 * Emits only when the predicate turns true: predicate values true, true, false, true give two
 * events, and a leading true counts as a change.
 */
private fun <T> Flow<T>.mapToEvent(
  event: StealFocusReason,
  filter: (T) -> Boolean,
): Flow<StealFocusReason> {
  return map(filter)
    .distinctUntilChanged()
    .filter { it }
    .map { event }
}

fun getFocusObservable(
  avatarFlow: Flow<AvatarStateData>,
  widgetFlow: Flow<WidgetState>,
): Flow<StealFocusReason> {
  val toolbarVisibleFlow = widgetFlow.mapToEvent(StealFocusReason.ToolbarVisible) { it.isToolbarVisible }

  val disambiguationFlow = avatarFlow.mapToEvent(StealFocusReason.Disambiguation) {
    // The when has no else branch, so a new BaseAvatarState constant will not compile until it is
    // placed in one of these lists.
    return@mapToEvent when (it.baseAvatarStateData.avatarState) {
      BaseAvatarState.AvatarContextualSuggestionDisambiguation,
      BaseAvatarState.AvatarCloudResponseDisambiguation,
      BaseAvatarState.AvatarLocalDisambiguation,
      -> true

      BaseAvatarState.AvatarUserTranscript,
      BaseAvatarState.AvatarCloudResponse,
      BaseAvatarState.AvatarCloudNotification,
      BaseAvatarState.AvatarErrorNotification,
      BaseAvatarState.AvatarErrorResponse,
      BaseAvatarState.AvatarContextualSuggestion,
      BaseAvatarState.AvatarIdle,
      BaseAvatarState.AvatarListening,
      BaseAvatarState.AvatarHidden,
      BaseAvatarState.AvatarRecommendation,
      -> false
    }
  }

  // Sampling keeps only the latest event in each 500 ms window, so an event followed by another
  // within the same window is dropped.
  return merge(toolbarVisibleFlow, disambiguationFlow)
    .sample(500L) // focuses are handled at most once per 0.5s
}

fun activateAndRequestFocus(
  stage: Stage,
  soloUIHelper: UIHelper,
) = activateAndRequestFocus(stage.title, soloUIHelper)

/**
 * The title is the only key used for the Windows lookup.
 */
fun activateAndRequestFocus(
  title: String,
  soloUIHelper: UIHelper,
) {
  when (targetOs) {
    SystemOs.MACOS -> soloUIHelper.activateWindow()
    SystemOs.WINDOWS -> executeSafelyInWindowsManager(title) { it.setForeground() }
    SystemOs.LINUX -> Unit
  }
}

fun activate(
  stage: Stage,
  soloUIHelper: UIHelper,
) {
  when (targetOs) {
    SystemOs.MACOS -> soloUIHelper.show()
    // Raises the window without taking keyboard focus, unlike setForeground in
    // activateAndRequestFocus.
    SystemOs.WINDOWS -> executeSafelyInWindowsManager(stage) { it.moveToTopWithoutRequestingFocus() }
    SystemOs.LINUX -> Unit
  }
}

private fun executeSafelyInWindowsManager(title: String, block: (WindowHandle) -> Unit) {
  runCatching {
    // A failed lookup throws through !! and is caught below, so a missing window only logs an
    // error.
    WindowsWindowManager.find(title)!!.apply { block(this) }
  }.onFailure { error -> logger.error(error) { "Failed to focus stage $title" } }
}

private fun executeSafelyInWindowsManager(stage: Stage, block: (WindowHandle) -> Unit) {
  executeSafelyInWindowsManager(stage.title, block)
}
