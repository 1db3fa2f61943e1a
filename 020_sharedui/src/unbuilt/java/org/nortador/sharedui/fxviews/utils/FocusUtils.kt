/*
 * Turns avatar and widget state streams into a throttled stream of reasons to take keyboard focus,
 * and brings a Stage forward on the current OS. getFocusObservable builds one event source per
 * reason with mapToEvent, merges them, and samples the result. activateAndRequestFocus and
 * activate choose their action from targetOs. On Windows both go through
 * executeSafelyInWindowsManager, which logs failures instead of throwing.
 */
package org.nortador.sharedui.fxviews.utils

import javafx.event.EventHandler
import javafx.scene.Node
import javafx.stage.Stage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.sample
import mu.KLogger
import mu.KotlinLogging
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.utils.targetOs
import org.nortador.sharedui.utils.win32.WindowHandle
import org.nortador.sharedui.utils.win32.WindowsWindowManager

private val logger: KLogger = KotlinLogging.logger {}

// Regular nodes don't normally request focus by default when hovered, let's explicitly call for it
fun Node.requestFocusOnHover() {
    onMouseEntered = EventHandler {
        this.requestFocus()
    }
}

/**
 * Because of distinctUntilChanged, only a switch to true (or a first true) emits. For example,
 * true, true, false, true emits the reason twice.
 */
private fun <T> Flow<T>.mapToEvent(reason: StealFocusReason, block: (T) -> Boolean) =
    map(block).distinctUntilChanged().filter { it }.map { reason }

fun getFocusObservable(
    avatarFlow: Flow<AvatarStateData>,
    widgetFlow: Flow<WidgetState>
) = merge(
    widgetFlow.mapToEvent(StealFocusReason.ToolbarVisible) { it.isToolbarVisible },
    widgetFlow.mapToEvent(StealFocusReason.TimerVisible) { it.isTimerVisible },
    avatarFlow.mapToEvent(StealFocusReason.Disambiguation) { avatarData ->
        when (avatarData.baseAvatarStateData.avatarState) {
            // Only these two disambiguation states trigger focus. The when has no else branch, so
            // any new BaseAvatarState value must be placed in one of these lists.
            BaseAvatarState.AvatarCloudResponseDisambiguation,
            BaseAvatarState.AvatarContextualSuggestionDisambiguation -> true

            BaseAvatarState.AvatarContextualSuggestion,
            BaseAvatarState.AvatarErrorNotification,
            BaseAvatarState.AvatarErrorResponse,
            BaseAvatarState.AvatarCloudNotification,
            BaseAvatarState.AvatarCloudResponse,
            BaseAvatarState.AvatarHidden,
            BaseAvatarState.AvatarIdle,
            BaseAvatarState.AvatarListening,
            BaseAvatarState.AvatarUserTranscript,
            BaseAvatarState.AvatarRecommendation -> false
        }
    },
).sample(500L)

/**
 * Takes input focus. On macOS it activates through UIHelper, and on other systems it does nothing.
 */
fun activateAndRequestFocus(stage: Stage, soloUIHelper: UIHelper) {
    when (targetOs) {
        SystemOs.MACOS -> soloUIHelper.activateWindow()
        SystemOs.WINDOWS -> executeSafelyInWindowsManager(stage) { it.setForeground() }
        else -> {
            // Not supported
        }
    }
}

/**
 * Raises the window without taking focus: show() on macOS, and a top move without a focus request
 * on Windows.
 */
fun activate(stage: Stage, soloUIHelper: UIHelper) {
    when (targetOs) {
        SystemOs.MACOS -> soloUIHelper.show()
        SystemOs.WINDOWS -> executeSafelyInWindowsManager(stage) { it.moveToTopWithoutRequestingFocus() }
        else -> {
            // Not supported
        }
    }
}

private fun executeSafelyInWindowsManager(stage: Stage, block: WindowHandle.() -> Unit) {
    // The window is found by stage title. If no window matches, !! throws, and the error is caught
    // and logged rather than passed to the caller.
    runCatching {
        WindowsWindowManager
            .find(stage.title)!!
            .run(block)
    }.onFailure { e ->
        logger.error(e) { "Failed to focus stage ${stage.title}" }
    }
}
